/*
 * Turns the low two bits of a lock's parameter byte into its operating mode.
 */
package app.nfc;

/**
 * Operating mode of a lock, bits 0-1 of its parameter byte. An INSTALL lock is not set up yet and
 * cannot sign its replies with the session key.
 */
public enum Mode {
    INSTALL,
    ASSIGNED_USE,
    FREE_USE,
    UNKNOWN;

    public static Mode fromByte(byte mode) {
        // The high bits are ignored; for example, 0x81 masks to 1, which is ASSIGNED_USE.
        return values()[mode & 0x03];
    }
}
