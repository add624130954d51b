package resources;

/**
 * Drawable resource identifiers are kept here as plain static int fields.
 */
public abstract class DrawableRes {
    public static int drawable1 = 2130837509;
    public static int drawable2 = 2130837510;
    public static int drawable3 = 2130837511;
    public static int drawable4 = 2130837512;
    public static int drawable5 = 2130837513;
    public static int drawable6 = 2130837514;
}
