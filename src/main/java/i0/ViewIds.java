/*
 * Holds Android view resource IDs as public static int fields of an abstract class, with no
 * methods and no state besides these values. Each name spells its ID in hex as package byte 0x7f,
 * type byte 0x09 and a 16-bit entry index. So 0x7f090157 is 2131296256 + 343 = 2131296599.
 */
package i0;

/**
 * View resource IDs, each field named after its hexadecimal value.
 */
public abstract class ViewIds {

    /**
     * Because they are not final, these fields are not compile-time constants, so they cannot
     * serve as switch case labels and are read from the class each time they are used.
     */
    public static int viewId7f090157 = 2131296599;
    public static int viewId7f09015e = 2131296606;
    public static int viewId7f090160 = 2131296608;
    public static int viewId7f090164 = 2131296612;
    public static int viewId7f0901dd = 2131296733;
    public static int viewId7f0901ec = 2131296748;
    public static int viewId7f0901ed = 2131296749;
    public static int viewId7f09022e = 2131296814;
    public static int viewId7f09022f = 2131296815;
    public static int viewId7f090231 = 2131296817;
    public static int viewId7f090232 = 2131296818;
    public static int viewId7f090233 = 2131296819;
    public static int viewId7f090234 = 2131296820;
    public static int viewId7f090235 = 2131296821;
    public static int viewId7f090236 = 2131296822;
    public static int viewId7f09024b = 2131296843;
    /**
     * The entry index falls back here from 0x024b to 0x0072, giving 2131296256 + 114 = 2131296370.
     * The order of declarations has no effect, since each initializer sets only its own field.
     */
    public static int viewId7f090072 = 2131296370;
    public static int viewId7f09007f = 2131296383;
    public static int viewId7f090082 = 2131296386;
    public static int viewId7f09008a = 2131296394;
    public static int viewId7f0900ab = 2131296427;
    public static int viewId7f0900ac = 2131296428;
    public static int viewId7f0900ea = 2131296490;
    public static int viewId7f09010e = 2131296526;
    public static int viewId7f090131 = 2131296561;
    public static int viewId7f090132 = 2131296562;
    public static int viewId7f090133 = 2131296563;
    public static int viewId7f090136 = 2131296566;
    public static int viewId7f090138 = 2131296568;
    public static int viewId7f090139 = 2131296569;
    public static int viewId7f09013b = 2131296571;
    public static int viewId7f090142 = 2131296578;
    public static int viewId7f090149 = 2131296585;
    public static int viewId7f09014b = 2131296587;
    public static int viewId7f09014c = 2131296588;
    public static int viewId7f09014d = 2131296589;
    public static int viewId7f09014e = 2131296590;
    public static int viewId7f090150 = 2131296592;
    public static int viewId7f090151 = 2131296593;
    public static int viewId7f090152 = 2131296594;
    public static int viewId7f090153 = 2131296595;
    public static int viewId7f090154 = 2131296596;

}
