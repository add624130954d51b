/*
 * Holds an ordered list of 116-byte certificates and converts it to and from one flat array. In
 * that array, certificate i fills bytes 116*i to 116*i+115; parse splits the array into slices and
 * serialize joins the slices in list order.
 */
package app.cert;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CertChain {

    private final List<Certificate> certs = new ArrayList<>();

    /**
     * Empty input or a length that is not a multiple of 116 throws: 232 bytes gives two
     * certificates, while 230 is rejected.
     */
    public static CertChain parse(byte[] data) {
        if (data.length == 0 || data.length % 116 != 0) {
            throw new RuntimeException("Wrong length");
        }
        CertChain chain = new CertChain();
        int begin = 0;
        while (begin < data.length) {
            int end = begin + 116;
            byte[] certData = Arrays.copyOfRange(data, begin, end);
            Certificate cert = Certificate.parse(certData);
            chain.certs.add(cert);
            begin = end;
        }
        return chain;
    }

    public void add(Certificate cert) {
        certs.add(cert);
    }

    public Certificate getLast() {
        // Throws on an empty chain, since index -1 is out of range.
        return certs.get(certs.size() - 1);
    }

    public byte[] serialize() {
        ByteBuffer buffer = ByteBuffer.allocate(certs.size() * 116);
        for (Certificate cert : certs) {
            buffer.put(cert.serialize());
        }
        return buffer.array();
    }
}
