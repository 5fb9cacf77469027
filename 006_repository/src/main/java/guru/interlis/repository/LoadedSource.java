/*
 * One loaded source: its id (the loaded locator, canonical for files), the decoded text, the
 * SHA-256 hex of the bytes the text came from, and where it came from ("file", "http",
 * "http-cache", "http-no-store" or "verified-cache"). The digest is a claim the verifying loader
 * checks again.
 */
package guru.interlis.repository;

import guru.interlis.source.SourceId;

import java.util.Objects;

public record LoadedSource(SourceId sourceId, String text, String byteSha256, String origin) {
  public LoadedSource {
    Objects.requireNonNull(sourceId, "sourceId");
    Objects.requireNonNull(text, "text");
    Objects.requireNonNull(byteSha256, "byteSha256");
    Objects.requireNonNull(origin, "origin");
  }
}
