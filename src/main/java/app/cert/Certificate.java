/*
 * Reads, writes and signs one 116-byte certificate record. Byte 0 is the type, bytes 1-15 are the
 * first fifteen serial bytes, 16-17 the command mask, 18 the last serial byte, 19 is left
 * unwritten, 20-67 the public key and 68-115 the signature. parse and serialize follow this same
 * layout. sign works on the serialized form of bytes 0-67.
 */
package app.cert;

import app.logic.ByteUtils;
import app.logic.PacketBuffer;

import java.security.PrivateKey;
import java.util.Arrays;

public class Certificate {
    private CertType type;
    private byte[] serialNumber;
    private int allowedCommands;
    private CertPublicKey publicKey;
    private CertSignature signature;

    private Certificate() {
    }

    public static Certificate parse(byte[] data) {
        if (data.length != 116) {
            throw new RuntimeException("Wrong length");
        }
        Certificate cert = new Certificate();
        cert.type = CertType.fromValue(data[0]);
        cert.serialNumber = new byte[16];
        System.arraycopy(data, 1, cert.serialNumber, 0, 15);
        // The last serial byte is stored after the little-endian command mask
        cert.serialNumber[15] = data[18];
        // Read as little-endian, so bytes 0x05, 0x01 give 0x0105.
        cert.allowedCommands = (data[16] & 0xFF) + ((data[17] & 0xFF) << 8);
        cert.publicKey = new CertPublicKey(Arrays.copyOfRange(data, 20, 68));
        cert.signature = new CertSignature(Arrays.copyOfRange(data, 68, 116));
        return cert;
    }

    /**
     * Signs only the first 68 bytes, so the signature never covers itself and an existing
     * signature does not change the signed input; the new signature then replaces the field.
     */
    public void sign(PrivateKey signKey) {
        byte[] serialized = serialize();
        byte[] signedData = Arrays.copyOf(serialized, serialized.length - 48);
        byte[] signatureData = Crypto.sign(signKey, signedData);
        signature = new CertSignature(signatureData);
    }

    public CertPublicKey getPublicKey() {
        return publicKey;
    }

    public byte[] serialize() {
        PacketBuffer buffer = PacketBuffer.allocate(116);
        buffer.putByte(type.getValue())
                .putBytesRange(serialNumber, 0, 15)
                .putShort(allowedCommands)
                .putByte(serialNumber[15])
                .skip(1)
                .putBytes(publicKey.getKeyBytes());
        // Without a signature, the signature bytes are not written, which lets sign serialize a
        // certificate before it has one.
        if (signature != null) {
            buffer.putBytes(signature.getKeyBytes());
        }
        return buffer.getData();
    }
    @Override
    public String toString() {
        return String.format("Cert[id=%s, allowedCommands=%X]", ByteUtils.bytesToHex(serialNumber), allowedCommands);
    }
    public Certificate(Certificate.CertType type, byte[] serialNumber, int allowedCommands, CertPublicKey publicKey, CertSignature signature) {
        this.type = type;
        this.serialNumber = serialNumber;
        this.allowedCommands = allowedCommands;
        this.publicKey = publicKey;
        this.signature = signature;
    }

    public enum CertType {
        PROD((byte) 0x40),
        DEVICE_MAIN((byte) 0x41),
        DEVICE_WORK((byte) 0x42),
        LICENSE((byte) 0x50),
        SERVER((byte) 0x51),
        PROJECT((byte) 0x52),
        TRANSPONDER_MAIN((byte) 0x61),
        TRANSPONDER_WORK((byte) 0x62);

        private final byte value;

        CertType(int value) {
            this.value = (byte) value;
        }

        /**
         * Matches by byte value. A byte from data is sign-extended to int and compared with the
         * stored byte widened the same way, so both sides convert alike. Unknown values throw.
         */
        public static CertType fromValue(int value) {
            for (CertType type : CertType.values()) {
                if (type.value == value) {
                    return type;
                }
            }
            throw new RuntimeException("Wrong Type " + value);
        }

        byte getValue() {
            return value;
        }
    }
}
