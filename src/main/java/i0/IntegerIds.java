package i0;

/**
 * Integer resource IDs, each field named after its hexadecimal value.
 */
public abstract class IntegerIds {

    /**
     * Type byte 0x0a: 0x7f0a0000 (2131361792) plus entry 0x36 (54) is 2131361846.
     */
    public static int integerId7f0a0036 = 2131361846;

}
