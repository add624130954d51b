/*
 * Elliptic-curve, AES, HMAC and hashing helpers for the certificate code, with checked security
 * exceptions rethrown as RuntimeException. Keys use secp192r1 in fixed widths: 24-byte private
 * scalars, 48-byte public points (x then y) and 48-byte signatures (r then s), the sizes
 * CertPublicKey and CertSignature enforce. The key-agreement, key and signature lookups name
 * provider "SC", which the static initializer registers when the class is initialized.
 */
package app.cert;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public abstract class Crypto {

    private static final SecureRandom random = new SecureRandom();

    static {
        // Inserting at position 1 gives this provider top priority; a failure is only logged, and
        // lookups that name "SC" would then throw.
        try {
            Security.insertProviderAt(new BouncyCastleProvider(), 1);
        } catch (Exception e) {
            Log.e("Crypto", "Cannot register provider", e);
        }
    }

    /**
     * Uses MessageDigest.isEqual, whose running time does not depend on where the arrays first
     * differ.
     */
    public static boolean constantTimeEquals(byte[] a, byte[] b) {
        return MessageDigest.isEqual(a, b);
    }

    /**
     * Treats the last 32 bytes as an HMAC-SHA256 tag over all the bytes before them; a packet
     * shorter than 32 bytes makes copyOfRange throw before any MAC is computed.
     */
    public static boolean verifyHmacTrailer(byte[] key, byte[] packet) {
        return verifyHmac(key, packet, 0, packet.length - 32, Arrays.copyOfRange(packet, packet.length - 32, packet.length));
    }

    public static boolean verifyHmac(byte[] key, byte[] packet, int start, int count, byte[] hmac) {
        Mac mac = newHmac(key);
        mac.update(packet, start, count);
        return Crypto.constantTimeEquals(hmac, mac.doFinal());
    }

    /**
     * Hashes the raw ECDH secret with SHA-256 and splits the 32-byte digest: bytes 0-15 become the
     * AES key and bytes 16-31 the MAC key. Both sides get the same keys only with matching key
     * pairs.
     */
    public static SessionKeys deriveSessionKeys(PublicKey publicKey, PrivateKey privateKey) {
        try {
            KeyAgreement keyAgreement = KeyAgreement.getInstance("ECDH", "SC");
            keyAgreement.init(privateKey);
            keyAgreement.doPhase(publicKey, true);
            byte[] hash = sha256(keyAgreement.generateSecret());
            SessionKeys sessionKeys = new SessionKeys();
            sessionKeys.aesKey = Arrays.copyOfRange(hash, 0, 16);
            sessionKeys.macKey = Arrays.copyOfRange(hash, 16, 32);
            return sessionKeys;
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    public static byte[] hmacSha256(byte[] key, byte[] data) {
        Mac mac = newHmac(key);
        mac.update(data);
        return mac.doFinal();
    }

    public static PrivateKey decodePrivateKey(byte[] data) {
        return decodePrivateKeyCurve(data, "secp192r1");
    }

    /**
     * Reads data as an unsigned big-endian scalar on the named curve, so a leading byte with its
     * high bit set still gives a positive value.
     */
    private static PrivateKey decodePrivateKeyCurve(byte[] data, String name) {
        try {
            BigInteger s = new BigInteger(1, data);
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC", "SC");
            parameters.init(new ECGenParameterSpec(name));
            ECParameterSpec ecParameterSpec = parameters.getParameterSpec(ECParameterSpec.class);
            ECPrivateKeySpec keySpec = new ECPrivateKeySpec(s, ecParameterSpec);
            KeyFactory keyFactory = KeyFactory.getInstance("EC", "SC");
            return keyFactory.generatePrivate(keySpec);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    public static PublicKey decodePublicKey(byte[] keyBytes) {
        return decodePublicKeyCurve(keyBytes, "secp192r1", 24);
    }

    /**
     * Expects x then y, each size bytes unsigned big-endian; for decodePublicKey that is 24 + 24 =
     * 48 bytes, the layout encodePublicKeyFixed writes.
     */
    private static PublicKey decodePublicKeyCurve(byte[] data, String name, int size) {
        try {
            BigInteger x = new BigInteger(1, Arrays.copyOfRange(data, 0, size));
            BigInteger y = new BigInteger(1, Arrays.copyOfRange(data, size, size * 2));
            ECPoint point = new ECPoint(x, y);
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC", "SC");
            parameters.init(new ECGenParameterSpec(name));
            ECParameterSpec parameterSpec = parameters.getParameterSpec(ECParameterSpec.class);
            ECPublicKeySpec keySpec = new ECPublicKeySpec(point, parameterSpec);
            KeyFactory keyFactory = KeyFactory.getInstance("EC", "SC");
            return keyFactory.generatePublic(keySpec);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * With NoPadding, data must be a whole number of 16-byte blocks, otherwise doFinal fails and
     * the error is rethrown; ECB takes no IV.
     */
    public static byte[] aesEcbDecrypt(byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    public static byte[] aesCbcDecrypt(byte[] key, byte[] iv, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    // Converts a DER-encoded ECDSA signature into raw r||s (24 bytes each)
    private static byte[] derToRaw(byte[] derSignature) throws IOException {
        byte[] rawSignature = new byte[48];
        InputStream inputStream = new ByteArrayInputStream(derSignature);
        // Skips the SEQUENCE tag and its one-byte length; r and s of 192 bits give at most 54
        // content bytes, so the short length form is expected.
        if (2 != inputStream.skip(2)) {
            throw new IOException("Cannot read signature");
        }
        byte[] part1 = readDerInteger(inputStream, 24);
        byte[] part2 = readDerInteger(inputStream, 24);
        System.arraycopy(part1, 0, rawSignature, 0, 24);
        System.arraycopy(part2, 0, rawSignature, 24, 24);
        return rawSignature;
    }

    /**
     * Casts to ECPrivateKey, so a non-EC key throws ClassCastException; the output is the 24-byte
     * big-endian scalar that decodePrivateKey reads.
     */
    public static byte[] encodePrivateKey(PrivateKey privateKey) {
        return encodePrivateKeyFixed((ECPrivateKey) privateKey, 24);
    }

    /**
     * Produces the 48-byte x-then-y form that CertPublicKey requires; a non-EC key throws
     * ClassCastException.
     */
    public static byte[] encodePublicKey(PublicKey publicKey) {
        return encodePublicKeyFixed((ECPublicKey) publicKey, 24);
    }

    /**
     * The caller must pad the plaintext to a multiple of 16 bytes, since NoPadding adds nothing
     * and a partial block fails.
     */
    public static byte[] aesCbcEncrypt(byte[] key, byte[] iv, byte[] plaintext) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(plaintext);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Right-aligns bytes in a size-byte array: shorter input gets leading zeros and longer input
     * keeps only its last size bytes. For example, 23 bytes into 24 gives one zero byte followed
     * by the input.
     */
    private static byte[] padLeft(byte[] bytes, int size) {
        if (bytes.length == size) {
            return bytes;
        }
        ByteBuffer buffer = ByteBuffer.allocate(size);
        if (size > bytes.length) {
            ((Buffer) buffer).position(size - bytes.length);
            buffer.put(bytes);
        } else {
            buffer.put(bytes, bytes.length - size, size);
        }
        return buffer.array();
    }

    public static KeyPair generateKeyPair() {
        try {
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("EC", "SC");
            // Asks for a 192-bit key, so the provider picks its default curve for that size
            // instead of naming secp192r1.
            keyPairGenerator.initialize(192);
            return keyPairGenerator.generateKeyPair();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Skips the INTEGER tag, reads a one-byte length and right-aligns the value in size bytes. A
     * length of size + 1 is allowed only when the extra leading byte is the zero sign byte, which
     * is consumed here. With size 24, a 25-byte r starting 0x00 gives 24 bytes, and a 23-byte r
     * fills offsets 1-23 with byte 0 left zero.
     */
    private static byte[] readDerInteger(InputStream inputStream, int size) throws IOException {
        if (1 != inputStream.skip(1)) {
            throw new IOException("Cannot read number");
        }
        int length = inputStream.read();
        byte[] buffer;
        if (length > size) {
            if (inputStream.read() != 0 || length > size + 1) {
                throw new RuntimeException("Number too big");
            }
            length--;
        }
        buffer = new byte[size];
        if (length != inputStream.read(buffer, size - length, length)) {
            throw new IOException("Cannot read number");
        }
        return buffer;
    }

    private static Mac newHmac(byte[] key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac;
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    private static byte[] encodePrivateKeyFixed(ECPrivateKey privateKey, int size) {
        ByteBuffer buffer = ByteBuffer.allocate(size);
        buffer.put(padLeft(toUnsigned(privateKey.getS()), size));
        return buffer.array();
    }

    private static byte[] encodePublicKeyFixed(ECPublicKey publicKey, int size) {
        ByteBuffer buffer = ByteBuffer.allocate(size * 2);
        buffer.put(padLeft(toUnsigned(publicKey.getW().getAffineX()), size));
        buffer.put(padLeft(toUnsigned(publicKey.getW().getAffineY()), size));
        return buffer.array();
    }

    public static byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        random.nextBytes(bytes);
        return bytes;
    }

    /**
     * Hashes the concatenation of all arguments in order, so sha256(a, b) equals the hash of a
     * followed by b.
     */
    public static byte[] sha256(byte[]... args) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (byte[] arg : args) {
                digest.update(arg);
            }
            return digest.digest();
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The provider returns a DER signature of variable length; derToRaw turns it into the fixed
     * 48-byte r-then-s form that CertSignature accepts.
     */
    public static byte[] sign(PrivateKey signKey, byte[] data) {
        try {
            Signature signature = Signature.getInstance("SHA256withECDSA", "SC");
            signature.initSign(signKey);
            signature.update(data);
            return derToRaw(signature.sign());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * BigInteger.toByteArray adds a zero sign byte when the top bit is set, and it is dropped
     * here: 0x80 encodes as 00 80 and becomes 80.
     */
    private static byte[] toUnsigned(BigInteger bigInteger) {
        byte[] bytes = bigInteger.toByteArray();
        return Arrays.copyOfRange(bytes, bytes[0] == 0 ? 1 : 0, bytes.length);
    }

    /**
     * Plain holder filled by deriveSessionKeys; both fields are 16 bytes when produced there.
     */
    public static class SessionKeys {
        public byte[] aesKey;
        public byte[] macKey;
    }
}
