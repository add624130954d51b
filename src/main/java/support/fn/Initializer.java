/*
 * A single no-argument call that returns the computed value as an Object.
 */
package support.fn;

/**
 * Computes the value of a lazy holder.
 */
public interface Initializer {
    Object compute();
}
