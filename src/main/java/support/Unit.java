/*
 * A single stateless instance whose text form is kotlin.Unit.
 */
package support;

public final class Unit {
    public static final Unit INSTANCE = new Unit();

    private Unit() {
    }

    @Override
    public String toString() {
        return "kotlin.Unit";
    }
}
