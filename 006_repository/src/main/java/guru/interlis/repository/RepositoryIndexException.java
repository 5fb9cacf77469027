/*
 * Repository metadata (ilimodels.xml or ilisite.xml) could not be parsed or holds an entry that is
 * not accepted.
 */
package guru.interlis.repository;

import java.util.Objects;

public final class RepositoryIndexException extends RuntimeException {
  public enum Reason { MALFORMED }

  private final Reason reason;

  public RepositoryIndexException(Reason reason, String message, Throwable cause) {
    super(message, cause);
    this.reason = Objects.requireNonNull(reason, "reason");
  }

  public Reason reason() { return reason; }
}
