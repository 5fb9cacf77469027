/*
 * A wrong command line or configuration; the run prints the message with a usage hint and ends
 * with USAGE_ERROR. It extends RuntimeException directly because it is thrown inside blocks that
 * catch IllegalArgumentException, which must not swallow it.
 */
package guru.interlis.cli;

public final class CliUsageException extends RuntimeException {

    public CliUsageException(String message) {
        super(message);
    }
}
