/*
 * Holds Android layout resource IDs as static int fields with no other members. The hex digits in
 * each name are package 0x7f, type 0x0c and a 16-bit entry index, so 0x7f0c0032 = 2131492864 + 50
 * = 2131492914.
 */
package i0;

/**
 * Layout resource IDs, each field named after its hexadecimal value.
 */
public abstract class LayoutIds {

    public static int layoutId7f0c0032 = 2131492914;
    public static int layoutId7f0c0033 = 2131492915;
    public static int layoutId7f0c0034 = 2131492916;
    public static int layoutId7f0c004a = 2131492938;
    public static int layoutId7f0c004b = 2131492939;
    public static int layoutId7f0c004c = 2131492940;
    public static int layoutId7f0c004e = 2131492942;
    public static int layoutId7f0c004f = 2131492943;
    public static int layoutId7f0c0050 = 2131492944;
    /**
     * Entry indexes jump from 0x0050 to 0x0059 here, so IDs can't be derived by counting on from
     * an earlier field.
     */
    public static int layoutId7f0c0059 = 2131492953;
    public static int layoutId7f0c005a = 2131492954;
    public static int layoutId7f0c005b = 2131492955;
    public static int layoutId7f0c005d = 2131492957;
    public static int layoutId7f0c005f = 2131492959;
    public static int layoutId7f0c0062 = 2131492962;
    public static int layoutId7f0c0063 = 2131492963;
    public static int layoutId7f0c0068 = 2131492968;
    public static int layoutId7f0c0069 = 2131492969;

}
