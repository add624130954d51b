/*
 * A shared instance delegates to Throwable.addSuppressed, which records the exception on cause.
 */
package support.suppression;

/**
 * Adds a suppressed exception to a throwable.
 */
public class SuppressionStrategy {
    public static final SuppressionStrategy strategy = new SuppressionStrategy();

    public void addSuppressed(Throwable cause, Throwable exception) {
        cause.addSuppressed(exception);
    }
}
