/*
 * Holds one resource ID as a mutable static int, set from a literal when the class initializes.
 */
package app.logic;

public abstract class StyleRes {
    public static int dialogTheme;
    static {
        dialogTheme = 2131951618;
    }
}
