/*
 * Holds resource IDs as mutable static ints: two lettered literals, plus two named fields copied
 * from R.menu.
 */
package app.logic;

public abstract class MenuRes {
    public static int menu_a;
    public static int menu_b;
    static {
        menu_a = 2131623936;
        menu_b = 2131623937;
    }
    public static int activateMenu = R.menu.activate_menu;
    public static int counterLogsMenu = R.menu.counter_logs_menu;
}
