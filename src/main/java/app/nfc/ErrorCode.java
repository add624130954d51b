/*
 * Maps a reply's result byte to a constant by scanning the constants in declaration order; the
 * first match wins.
 */
package app.nfc;

/**
 * Result byte of a lock reply (offset 3). Codes below 0x10 tell what the lock did, codes from
 * 0x10 are errors. A code that is not listed is UNKNOWN.
 */
public enum ErrorCode {
    NONE(0x00),
    TRANSPONDER_ADDED(0x01),
    TRANSPONDER_DELETED(0x02),
    OPENED(0x03),
    CLOSED(0x04),
    GENERAL_ERROR(0x10),
    INCORRECT_HMAC(0x11),
    REPLY_ISSUE(0x12),
    INCORRECT_STATE(0x13),
    INSUFFICIENT_CHARGE(0x14),
    NOT_IN_END_POSITION(0x15),
    NO_CREDENTIALS(0x16),
    UNKNOWN(-1);

    public final int code;

    ErrorCode(int code) {
        this.code = code;
    }

    public static ErrorCode fromCode(byte code) {
        for (ErrorCode error : values()) {
            // Masking with 0xFF makes a byte of 0x90 compare as 144 rather than -112. UNKNOWN's -1
            // can never match, since masked values run from 0 to 255.
            if (error.code == (code & 0xFF)) {
                return error;
            }
        }
        return UNKNOWN;
    }
}
