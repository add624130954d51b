/*
 * Exposes Android style resource IDs as static int fields. The hex in each name holds package
 * 0x7f, type 0x13 and an entry index that here needs more than one byte, as in 0x7f130175 =
 * 2131951616 + 373 = 2131951989.
 */
package i0;

/**
 * Style resource IDs, each field named after its hexadecimal value.
 */
public abstract class StyleIds {

    public static int styleId7f130175 = 2131951989;
    public static int styleId7f1303db = 2131952603;
    public static int styleId7f1303e2 = 2131952610;
    public static int styleId7f1303e3 = 2131952611;
    public static int styleId7f130455 = 2131952725;
    public static int styleId7f13048a = 2131952778;
    public static int styleId7f1304b9 = 2131952825;
    public static int styleId7f1304c1 = 2131952833;
    public static int styleId7f1304cf = 2131952847;
    public static int styleId7f1304d4 = 2131952852;
    public static int styleId7f1304d9 = 2131952857;
    public static int styleId7f1304da = 2131952858;
    public static int styleId7f1304e1 = 2131952865;
    public static int styleId7f1304e2 = 2131952866;
    public static int styleId7f1304fa = 2131952890;
    public static int styleId7f130505 = 2131952901;
    public static int styleId7f13051d = 2131952925;
    /**
     * The highest entry here, 0x0525, gives 2131951616 + 1317 = 2131952933, still well inside the
     * positive int range.
     */
    public static int styleId7f130525 = 2131952933;

}
