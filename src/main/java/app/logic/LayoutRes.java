/*
 * Holds resource IDs as public static ints. The thirteen lettered fields get literal values in the
 * static block, and the named fields are copied from R.layout afterwards. None is final, so any
 * code can reassign them once the class initializes.
 */
package app.logic;

public abstract class LayoutRes {
    public static int layout_a;
    public static int layout_b;
    public static int layout_c;
    public static int layout_d;
    public static int layout_e;
    public static int layout_f;
    public static int layout_g;
    public static int layout_h;
    public static int layout_i;
    public static int layout_j;
    public static int layout_k;
    public static int layout_l;
    public static int layout_m;
    static {
        layout_a = 2131492892;
        layout_b = 2131492893;
        layout_c = 2131492894;
        layout_d = 2131492895;
        layout_e = 2131492896;
        layout_f = 2131492897;
        layout_g = 2131492898;
        layout_h = 2131492899;
        layout_i = 2131492900;
        layout_j = 2131492922;
        layout_k = 2131492923;
        layout_l = 2131492924;
        layout_m = 2131492925;
    }
    /**
     * Unlike the lettered fields above, these read their values from R at class initialization.
     */
    public static int activityAbout = R.layout.activity_about;
    public static int activityActivate = R.layout.activity_activate;
    public static int activityCounterLogs = R.layout.activity_counter_logs;
    public static int activityDeveloperSettings = R.layout.activity_developer_settings;
    public static int activityHelp = R.layout.activity_help;
    public static int logItem = R.layout.log_item;
    public static int transponderItem = R.layout.transponder_item;
}
