package app.logic;

public abstract class StyleRes {
    public static int style_a;
    static {
        style_a = 2131951618;
    }
}
