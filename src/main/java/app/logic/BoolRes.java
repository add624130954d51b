/*
 * Holds two resource IDs as mutable static ints, set from literals when the class initializes.
 */
package app.logic;

public abstract class BoolRes {
    public static int bool_a;
    public static int bool_b;
    static {
        bool_a = 2130903318;
        bool_b = 2130903362;
    }
}
