package app.logic;

public abstract class AttrRes {
    public static int attr_a;
    static {
        attr_a = 2130771992;
    }
}
