/*
 * Holds fifteen resource IDs as public static ints, each given a literal value in the static block
 * when the class first initializes. None is final, so any code can reassign them.
 */
package app.logic;

public abstract class DimenRes {
    public static int dimen_a;
    public static int dimen_b;
    public static int dimen_c;
    public static int dimen_d;
    public static int dimen_e;
    public static int dimen_f;
    public static int dimen_g;
    public static int dimen_h;
    public static int dimen_i;
    public static int dimen_j;
    public static int dimen_k;
    public static int dimen_l;
    public static int dimen_m;
    public static int dimen_n;
    public static int dimen_o;
    static {
        dimen_a = 2131165306;
        dimen_b = 2131165307;
        dimen_c = 2131165308;
        dimen_d = 2131165309;
        dimen_e = 2131165312;
        dimen_f = 2131165314;
        dimen_g = 2131165316;
        dimen_h = 2131165395;
        dimen_i = 2131165396;
        dimen_j = 2131165451;
        dimen_k = 2131165454;
        dimen_l = 2131165455;
        dimen_m = 2131165456;
        dimen_n = 2131165457;
        dimen_o = 2131165458;
    }
}
