/*
 * Holds Android dimension resource IDs as static int fields; each hex name splits into package
 * 0x7f, type 0x07 and entry index, as 0x7f070098 = 2131165184 + 152 = 2131165336.
 */
package i0;

/**
 * Dimension resource IDs, each field named after its hexadecimal value.
 */
public abstract class DimenIds {

    public static int dimenId7f070098 = 2131165336;
    public static int dimenId7f0700b1 = 2131165361;
    public static int dimenId7f0700c9 = 2131165385;
    public static int dimenId7f0700cb = 2131165387;
    public static int dimenId7f0700d8 = 2131165400;
    public static int dimenId7f0700d9 = 2131165401;
    public static int dimenId7f0700da = 2131165402;
    public static int dimenId7f0700e3 = 2131165411;
    public static int dimenId7f0700e6 = 2131165414;
    public static int dimenId7f0700fc = 2131165436;

}
