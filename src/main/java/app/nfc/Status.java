/*
 * One mutable instance per session carries the fixed request header bytes and the reply fields
 * that Storage.applyResponse fills in. Command and Files read its header bytes and key when they
 * build and sign a request.
 */
package app.nfc;

import app.cert.Crypto;

/**
 * State of one lock session, filled from the lock's replies.
 * <p>
 * A request is [designator, function, command, payload]; a reply is [designator, version,
 * command | 0x80, result, ...] and ends with an HMAC-SHA256 trailer under sessionKey(), the key
 * that every lock holds once it has left install mode. Commands: 0x03 presents the stored project
 * and lock files, 0x04 the files received over card emulation, 0x05 asks for the status.
 */
public class Status {
    /**
     * Written first in every request, and required as the first byte of a reply by applyResponse.
     */
    public final byte designator = 0x56;
    public final byte function = 0x01;

    /**
     * Holds an ErrorCode code: the reply's result byte, or REPLY_ISSUE when the reply is rejected
     * before parsing.
     */
    public int errorCode;
    public String errorMessage;
    public byte mode;
    /**
     * Bit 7 of the reply's parameter byte.
     */
    public boolean flagged;
    public byte bolt;
    public byte[] productId;
    public int charge;
    public int voltage;
    public String projectId;
    public String lockId;

    public byte[] sessionKey() {
        return Crypto.sha256(new byte[]{designator, function});
    }

    @Override
    public String toString() {
        return "Status[code=" + errorCode + ", mode=" + mode + ", bolt=" + bolt + ", charge=" + charge
            + ", project='" + projectId + "', lock='" + lockId + "', error=" + errorMessage + "]";
    }
}
