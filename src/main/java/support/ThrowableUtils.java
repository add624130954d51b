/*
 * Records one throwable as suppressed by another through SuppressionStrategy, after checking both
 * arguments.
 */
package support;

import support.checks.Checks;
import support.suppression.SuppressionStrategy;

import java.lang.reflect.InvocationTargetException;

abstract class ThrowableUtils {
    public static void addSuppressed(Throwable throwable, Throwable exception) throws IllegalAccessException, InvocationTargetException {
        Checks.checkParam(throwable, "<this>");
        Checks.checkParam(exception, "exception");
        // Passing the same throwable twice does nothing, so a throwable is never recorded as
        // suppressed by itself.
        if (throwable != exception) {
            SuppressionStrategy.strategy.addSuppressed(throwable, exception);
        }
    }
}
