/*
 * A single marker object that SafeLazy stores until its value is computed.
 */
package support;

public final class Uninitialized {
    public static final Uninitialized INSTANCE = new Uninitialized();

    private Uninitialized() {
    }
}
