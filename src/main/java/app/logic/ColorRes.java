/*
 * Holds resource IDs as public static ints. The lettered fields get literal values in the static
 * block, while the named fields are copied from R.color. None is final, so any code can reassign
 * them after the class initializes.
 */
package app.logic;

public abstract class ColorRes {
    public static int color_a;
    public static int color_b;
    public static int color_c;
    public static int color_d;
    public static int color_e;
    public static int color_f;
    public static int color_g;
    public static int color_h;
    public static int color_i;
    static {
        color_a = 2131034204;
        color_b = 2131034209;
        color_c = 2131034210;
        color_d = 2131034214;
        color_e = 2131034985;
        color_f = 2131034992;
        color_g = 2131035002;
        color_h = 2131035082;
        color_i = 2131035092;
    }
    /**
     * These initializers run after the static block, in textual order, when the class is first
     * used.
     */
    public static int colorAttention = R.color.colorAttention;
    public static int colorClockState2 = R.color.colorClockState2;
    public static int colorLogDefault = R.color.colorLogDefault;
    public static int colorNegative = R.color.colorNegative;
    public static int colorPending = R.color.colorPending;
    public static int colorPositive = R.color.colorPositive;
    public static int colorSuccessDefault = R.color.colorSuccessDefault;
    public static int deviceDoneColor = R.color.deviceDoneColor;
    public static int headerBackground = R.color.headerBackground;
    public static int serverDoneColor = R.color.serverDoneColor;
}
