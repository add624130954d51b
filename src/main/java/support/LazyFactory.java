/*
 * Wraps an initializer in a SafeLazy that computes once, on first read, locking on the SafeLazy
 * itself.
 */
package support;

import support.checks.Checks;
import support.fn.Initializer;

import kotlin.Lazy;

abstract class LazyFactory {
    public static Lazy lazy(Initializer initializer) {
        Checks.checkParam(initializer, "initializer");
        return new SafeLazy(initializer, null, 2, null);
    }
}
