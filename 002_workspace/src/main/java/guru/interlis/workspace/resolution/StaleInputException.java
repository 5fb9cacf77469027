/*
 * Signals that an inventory fingerprint differed from the expected one; the message shows both
 * values.
 */
package guru.interlis.workspace.resolution;

/** Inventory fingerprint check failed. */
public final class StaleInputException extends IllegalArgumentException {
    public StaleInputException(String expected, String actual) {
        super("stale inventory: expected " + expected + " but got " + actual);
    }
}
