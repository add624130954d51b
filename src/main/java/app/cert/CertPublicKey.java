/*
 * Wraps the 48-byte encoded form of an elliptic-curve public key and converts it to and from a
 * PublicKey through Crypto.
 */
package app.cert;

import java.security.PublicKey;

public class CertPublicKey {
    private byte[] keyBytes;

    public CertPublicKey(byte[] keyBytes) {
        setKeyBytes(keyBytes);
    }

    public PublicKey toPublicKey() {
        return Crypto.decodePublicKey(keyBytes);
    }

    public byte[] getKeyBytes() {
        return keyBytes;
    }

    /**
     * Accepts only 48-byte arrays and stores the array as given, without copying it.
     */
    public void setKeyBytes(byte[] bytes) {
        if (bytes.length != 48) {
            throw new RuntimeException("Wrong size");
        }
        keyBytes = bytes;
    }

    public CertPublicKey(PublicKey publicKey) {
        keyBytes = Crypto.encodePublicKey(publicKey);
    }
}
