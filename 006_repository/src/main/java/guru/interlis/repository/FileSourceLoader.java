/*
 * Loads sources from the local file system. A file: URI names its file directly; any other
 * location is a host path, resolved against the working directory when relative. The source id is
 * the file's absolute, normalized file URI, the same form SourceUris.canonicalFile gives. Bytes
 * beyond the policy's limit, text that is not UTF-8, and missing, unreadable or non-regular files
 * fail with the matching reason. Local files need no network, so the offline flag is not read.
 */
package guru.interlis.repository;

import guru.interlis.execution.CancellationToken;
import guru.interlis.source.SourceId;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Objects;

public final class FileSourceLoader implements SourceLoader {
  private final Path workingDirectory;

  public FileSourceLoader(Path workingDirectory) {
    this.workingDirectory = Objects.requireNonNull(workingDirectory, "workingDirectory");
  }

  @Override
  public LoadedSource load(SourceLocator locator, FetchPolicy policy, CancellationToken token) {
    Objects.requireNonNull(locator, "locator");
    Objects.requireNonNull(policy, "policy");
    token.throwIfCancellationRequested();
    final Path path;
    try {
      String location = locator.location();
      path = workingDirectory.resolve(location.startsWith("file:") ? Path.of(URI.create(location)) : Path.of(location))
          .toAbsolutePath().normalize();
    } catch (IllegalArgumentException | FileSystemNotFoundException invalid) {
      throw new SourceLoadException(SourceLoadException.Reason.IO_FAILURE, "invalid file location", invalid);
    }
    final byte[] bytes;
    try {
      if (Files.exists(path) && !Files.isRegularFile(path)) {
        throw new SourceLoadException(SourceLoadException.Reason.IO_FAILURE, "not a regular file", null);
      }
      if (Files.size(path) > policy.maxBytes()) {
        throw new SourceLoadException(SourceLoadException.Reason.TOO_LARGE, "source exceeds byte limit", null);
      }
      // One byte more than allowed is read, so a file that grew after the size check still fails.
      try (InputStream input = Files.newInputStream(path)) {
        bytes = input.readNBytes((int) Math.min(Integer.MAX_VALUE - 8, policy.maxBytes() + 1));
      }
    } catch (NoSuchFileException missing) {
      throw new SourceLoadException(SourceLoadException.Reason.NOT_FOUND, "source not found", missing);
    } catch (AccessDeniedException denied) {
      throw new SourceLoadException(SourceLoadException.Reason.ACCESS_DENIED, "access denied", denied);
    } catch (IOException failure) {
      throw new SourceLoadException(SourceLoadException.Reason.IO_FAILURE, "source could not be read", failure);
    }
    if (bytes.length > policy.maxBytes()) {
      throw new SourceLoadException(SourceLoadException.Reason.TOO_LARGE, "source exceeds byte limit", null);
    }
    return new LoadedSource(new SourceId(path.toUri().toString()), decode(bytes),
        ContentDigest.sha256(bytes).value(), "file");
  }

  /** Strict UTF-8: malformed or unmappable bytes fail instead of being replaced. */
  static String decode(byte[] bytes) {
    try {
      return StandardCharsets.UTF_8.newDecoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT)
          .decode(ByteBuffer.wrap(bytes)).toString();
    } catch (CharacterCodingException invalid) {
      throw new SourceLoadException(SourceLoadException.Reason.INVALID_ENCODING, "invalid UTF-8", invalid);
    }
  }
}
