/*
 * A source could not be loaded; the reason names are stable, since v2 locks persist them for
 * unavailable inputs.
 */
package guru.interlis.repository;

import java.util.Objects;

public final class SourceLoadException extends RuntimeException {
  public enum Reason {
    NOT_FOUND,
    ACCESS_DENIED,
    OFFLINE,
    TOO_LARGE,
    INVALID_ENCODING,
    IO_FAILURE,
    TIMEOUT,
    REDIRECT_LIMIT
  }

  private final Reason reason;

  public SourceLoadException(Reason reason, String message, Throwable cause) {
    super(message, cause);
    this.reason = Objects.requireNonNull(reason, "reason");
  }

  public Reason reason() { return reason; }
}
