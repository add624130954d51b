/*
 * Holds a 48-byte raw signature, rejects any other length and keeps the array as given.
 */
package app.cert;

public class CertSignature {
    private final byte[] keyBytes;

    public CertSignature(byte[] keyBytes) {
        if (keyBytes.length != 48) {
            throw new RuntimeException("Wrong length");
        }
        this.keyBytes = keyBytes;
    }

    public byte[] getKeyBytes() {
        return keyBytes;
    }
}
