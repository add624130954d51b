/*
 * Turns the low two bits of a lock's bolt byte into a position.
 */
package app.nfc;

/**
 * Position of a lock's bolt, bits 0-1 of its bolt byte.
 */
public enum BoltState {
    UNKNOWN,
    OPEN,
    CLOSED,
    ERROR;

    public static BoltState fromByte(byte state) {
        // Masking with 0x03 keeps the index within the four constants; for example, 0x06 gives 2,
        // which is CLOSED.
        return values()[state & 0x03];
    }
}
