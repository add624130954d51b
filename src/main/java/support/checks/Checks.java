/*
 * Each check throws at once on null: checkNotNull and checkParam throw NullPointerException, and
 * checkExpressionValueIsNotNull throws IllegalStateException.
 */
package support.checks;

/**
 * Null and equality checks used by the support classes.
 */
public abstract class Checks {
    public static boolean areEqual(Object first, Object second) {
        // null equals only null; otherwise first.equals decides, so argument order matters when
        // equals is not symmetric.
        return first == null ? second == null : first.equals(second);
    }

    public static void checkNotNull(Object value) {
        if (value == null) throw new NullPointerException();
    }

    public static void checkParam(Object value, String name) {
        if (value == null) throw new NullPointerException("Parameter specified as non-null is null: " + name);
    }

    public static void checkExpressionValueIsNotNull(Object value, String expression) {
        if (value == null) throw new IllegalStateException(expression + " must not be null");
    }
}
