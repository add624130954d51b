package i0;

/**
 * Bool resource IDs, each field named after its hexadecimal value.
 */
public abstract class BoolIds {

    /**
     * Type byte 0x05: 0x7f050000 (2131034112) plus entry 0x4d (77) gives 2131034189.
     */
    public static int boolId7f05004d = 2131034189;
    public static int boolId7f050367 = 2131034983;
    public static int boolId7f050398 = 2131035032;
    public static int boolId7f0503b3 = 2131035059;
    public static int boolId7f0503b4 = 2131035060;
    public static int boolId7f0503b7 = 2131035063;

}
