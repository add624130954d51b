/*
 * Exposes Android string resource IDs as non-final static int fields of an abstract class. The hex
 * in each name is package 0x7f, type 0x12 and entry index, so 0x7f12002f = 2131886080 + 47 =
 * 2131886127.
 */
package i0;

/**
 * String resource IDs, each field named after its hexadecimal value.
 */
public abstract class StringIds {

    public static int stringId7f12002f = 2131886127;
    public static int stringId7f120038 = 2131886136;
    public static int stringId7f120039 = 2131886137;
    public static int stringId7f12003a = 2131886138;
    public static int stringId7f12003d = 2131886141;
    public static int stringId7f12004f = 2131886159;
    public static int stringId7f12005b = 2131886171;
    /**
     * Runs of consecutive entries such as 0x00a5 to 0x00a8 give consecutive values 2131886245 to
     * 2131886248. Gaps between runs mean each ID must still be read from its own field.
     */
    public static int stringId7f1200a5 = 2131886245;
    public static int stringId7f1200a6 = 2131886246;
    public static int stringId7f1200a7 = 2131886247;
    public static int stringId7f1200a8 = 2131886248;
    public static int stringId7f1200b5 = 2131886261;
    public static int stringId7f1200b6 = 2131886262;
    public static int stringId7f1200bb = 2131886267;
    public static int stringId7f1200bc = 2131886268;
    public static int stringId7f1200c4 = 2131886276;
    public static int stringId7f1200cb = 2131886283;
    public static int stringId7f1200cc = 2131886284;
    public static int stringId7f1200cd = 2131886285;
    public static int stringId7f1200ce = 2131886286;
    public static int stringId7f1200cf = 2131886287;
    public static int stringId7f1200d0 = 2131886288;
    public static int stringId7f1200d1 = 2131886289;
    public static int stringId7f1200e6 = 2131886310;
    public static int stringId7f1200fe = 2131886334;

}
