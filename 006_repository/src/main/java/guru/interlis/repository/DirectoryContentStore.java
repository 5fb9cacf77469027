/*
 * The on-disk repository cache under one directory. content/sha256/<hex> holds verified bytes by
 * digest, preceded by one line naming the source they came from; http/<hex of the URL>.properties
 * holds, per downloaded URL, its validators (ETag, Last-Modified), when it was fetched and the
 * digest of its body. Files are written to a temporary file and moved into place, so readers and
 * other processes never see half an entry. Unreadable or corrupt entries read as absent. A write
 * that fails is reported once as WRITE_UNAVAILABLE and otherwise ignored.
 */
package guru.interlis.repository;

import guru.interlis.source.SourceId;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

final class DirectoryContentStore implements ContentStore {
  /** What the cache knows about one URL. */
  record Entry(Optional<String> etag, Optional<String> lastModified, Instant fetched, ContentDigest digest) {}

  private final Path directory;
  private final CacheObservations observations;
  private final AtomicBoolean warned = new AtomicBoolean();

  DirectoryContentStore(Path directory, CacheObservations observations) {
    this.directory = Objects.requireNonNull(directory, "directory");
    this.observations = Objects.requireNonNull(observations, "observations");
  }

  @Override public Optional<VerifiedContent> lookup(ContentDigest digest) {
    try {
      byte[] stored = Files.readAllBytes(content(digest));
      int newline = 0;
      while (newline < stored.length && stored[newline] != '\n') newline++;
      if (newline == stored.length) return Optional.empty();
      return Optional.of(new VerifiedContent(
          new SourceId(new String(stored, 0, newline, StandardCharsets.UTF_8)), digest,
          Arrays.copyOfRange(stored, newline + 1, stored.length)));
    } catch (IOException | IllegalArgumentException unusable) {
      return Optional.empty();
    }
  }

  @Override public void put(VerifiedContent content) {
    Path target = content(content.digest());
    if (Files.isRegularFile(target)) return;
    byte[] head = (content.sourceId().value() + '\n').getBytes(StandardCharsets.UTF_8);
    byte[] body = content.bytes();
    byte[] stored = Arrays.copyOf(head, head.length + body.length);
    System.arraycopy(body, 0, stored, head.length, body.length);
    write(target, stored, content.sourceId());
  }

  Optional<Entry> entry(String url) {
    try {
      Properties values = new Properties();
      values.load(new StringReader(Files.readString(entryPath(url))));
      if (!url.equals(values.getProperty("url"))) return Optional.empty();
      return Optional.of(new Entry(Optional.ofNullable(values.getProperty("etag")),
          Optional.ofNullable(values.getProperty("lastModified")),
          Instant.ofEpochMilli(Long.parseLong(values.getProperty("fetched"))),
          new ContentDigest("sha256", values.getProperty("sha256"))));
    } catch (IOException | RuntimeException unusable) {
      return Optional.empty();
    }
  }

  void record(String url, Entry entry) {
    Properties values = new Properties();
    values.setProperty("url", url);
    entry.etag().ifPresent(value -> values.setProperty("etag", value));
    entry.lastModified().ifPresent(value -> values.setProperty("lastModified", value));
    values.setProperty("fetched", Long.toString(entry.fetched().toEpochMilli()));
    values.setProperty("sha256", entry.digest().value());
    StringWriter text = new StringWriter();
    try {
      values.store(text, null);
    } catch (IOException impossible) {
      throw new IllegalStateException(impossible);
    }
    write(entryPath(url), text.toString().getBytes(StandardCharsets.UTF_8), new SourceId(url));
  }

  private Path content(ContentDigest digest) {
    return directory.resolve("content").resolve("sha256").resolve(digest.value());
  }

  private Path entryPath(String url) {
    return directory.resolve("http").resolve(
        ContentDigest.sha256(url.getBytes(StandardCharsets.UTF_8)).value() + ".properties");
  }

  private void write(Path target, byte[] bytes, SourceId source) {
    try {
      Files.createDirectories(target.getParent());
      Path temporary = Files.createTempFile(target.getParent(), ".write-", ".tmp");
      try {
        Files.write(temporary, bytes);
        Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
      } finally {
        Files.deleteIfExists(temporary);
      }
    } catch (IOException | SecurityException unwritable) {
      if (warned.compareAndSet(false, true)) {
        observations.publish(RepositoryCacheEvent.WRITE_UNAVAILABLE, source);
      }
    }
  }
}
