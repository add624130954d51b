/*
 * Holds Android array resource identifiers as public static int fields of an abstract class with
 * no methods. Each name spells its ID in hexadecimal as package byte 0x7f, type byte 0x03 and a
 * 16-bit entry index. For example, 0x7f0303c0 = 0x7f030000 (2130903040) + 0x03c0 (960) =
 * 2130904000.
 */
package i0;

/**
 * Array resource IDs, each field named after its hexadecimal value.
 */
public abstract class ArrayIds {

    /**
     * The fields are not final, so each read is a run-time field access rather than an inlined
     * compile-time constant, and a reassignment would be seen by later readers.
     */
    public static int arrayId7f0303c0 = 2130904000;
    public static int arrayId7f0303c1 = 2130904001;
    public static int arrayId7f0303c2 = 2130904002;
    public static int arrayId7f0303c4 = 2130904004;
    public static int arrayId7f0303c8 = 2130904008;
    public static int arrayId7f0303d8 = 2130904024;
    public static int arrayId7f0303eb = 2130904043;
    public static int arrayId7f030469 = 2130904169;
    public static int arrayId7f030474 = 2130904180;
    public static int arrayId7f03049a = 2130904218;
    public static int arrayId7f0304bb = 2130904251;
    public static int arrayId7f0304bc = 2130904252;
    public static int arrayId7f030549 = 2130904393;
    public static int arrayId7f03056b = 2130904427;
    public static int arrayId7f0305f1 = 2130904561;
    /**
     * Declaration order carries no meaning: here the entry index drops back to 0x008d, giving
     * 2130903040 + 141 = 2130903181, and each field gets its value from its own initializer when
     * the class loads.
     */
    public static int arrayId7f03008d = 2130903181;
    public static int arrayId7f0300e3 = 2130903267;
    public static int arrayId7f0300e6 = 2130903270;
    public static int arrayId7f03012b = 2130903339;
    public static int arrayId7f03013b = 2130903355;
    public static int arrayId7f030143 = 2130903363;
    public static int arrayId7f030187 = 2130903431;
    public static int arrayId7f0301e3 = 2130903523;
    public static int arrayId7f0301e4 = 2130903524;
    public static int arrayId7f0301e5 = 2130903525;
    public static int arrayId7f0302bc = 2130903740;
    public static int arrayId7f0302bd = 2130903741;
    public static int arrayId7f030360 = 2130903904;
    public static int arrayId7f030361 = 2130903905;
    public static int arrayId7f03036f = 2130903919;
    public static int arrayId7f030377 = 2130903927;
    public static int arrayId7f03037a = 2130903930;
    public static int arrayId7f030384 = 2130903940;
    public static int arrayId7f03038b = 2130903947;
    public static int arrayId7f0303a4 = 2130903972;
    public static int arrayId7f0303b2 = 2130903986;
    public static int arrayId7f0303b6 = 2130903990;
    public static int arrayId7f0303b8 = 2130903992;
    public static int arrayId7f0303ba = 2130903994;
    public static int arrayId7f0303bb = 2130903995;
    public static int arrayId7f0303bc = 2130903996;

}
