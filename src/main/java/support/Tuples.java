/*
 * Creates a Pair from two values, just as the constructor does.
 */
package support;

public abstract class Tuples {
    public static final Pair to(Object first, Object second) {
        return new Pair(first, second);
    }
}
