/*
 * Builds the signed request that presents the project and lock files. sign is shared with Files,
 * so both commands end with the same kind of trailer.
 */
package app.nfc;

import app.cert.Crypto;
import app.logic.PacketBuffer;

import java.util.Arrays;

/**
 * Builds command 0x03: the stored project and lock files, each as a 16-bit little-endian length
 * and its bytes, signed with the session key.
 */
public abstract class Command {
    public static byte[] buildCommand(byte[] projectFileData, byte[] lockFileData, Status status) {
        // The body is three header bytes, then a two-byte length before each file. Files of 10 and
        // 20 bytes give a 37-byte body, which is 69 bytes once signed.
        PacketBuffer pb = PacketBuffer.allocate(3 + 2 + projectFileData.length + 2 + lockFileData.length);
        pb.putByte(status.designator).putByte(status.function).putByte(0x03)
            .putShort(projectFileData.length).putBytes(projectFileData)
            .putShort(lockFileData.length).putBytes(lockFileData);
        return sign(pb.getData(), status);
    }

    /** Appends the HMAC-SHA256 trailer under the session key. */
    static byte[] sign(byte[] body, Status status) {
        byte[] signed = Arrays.copyOf(body, body.length + 32);
        // The MAC is computed over the body alone and written over the 32 zero bytes that copyOf
        // appended.
        System.arraycopy(Crypto.hmacSha256(status.sessionKey(), body), 0, signed, body.length, 32);
        return signed;
    }
}
