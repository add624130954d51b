/*
 * Holds resource IDs as mutable static ints: attr_a is set from a literal, and the rest are copied
 * from R.
 */
package app.logic;

public abstract class AttrRes {
    public static int attr_a;
    static {
        attr_a = 2130771992;
    }
    public static int colorBatteryOther = R.attr.colorBatteryOther;
    public static int colorIconDefault = R.attr.colorIconDefault;
    public static int colorNeutral = R.attr.colorNeutral;
    public static int readingAnimation = R.anim.reading_animation;
}
