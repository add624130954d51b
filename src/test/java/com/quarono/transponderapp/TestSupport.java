/*
 * Helpers the tests share. reset clears the static singletons through reflection, and onWorker
 * runs repository work on a one-off thread. waitFor advances Robolectric's main looper in step
 * with wall time, with a 30 s limit. deviceStatus and certificate build test data. activate writes
 * an activated instance and the zero project and then initialises AppLogic, so screens open as
 * they do for an activated app.
 */
package com.quarono.transponderapp;

import static org.junit.Assert.fail;

import android.content.Context;


import app.cert.CertChain;
import app.cert.CertPublicKey;
import app.cert.Certificate;
import app.cert.Crypto;
import app.data.dao.Instance;
import app.data.dao.Project;
import app.logic.AppLogic;

import com.quarono.transponderapp.db.TransponderRepository;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Helpers shared by the tests. */
final class TestSupport {
    private TestSupport() {
    }

    /** Drops the singletons that would outlive a test, so each test starts with a new database. */
    static void reset() throws Exception {
        // Both classes must declare a static field named instance; getDeclaredField throws
        // NoSuchFieldException otherwise.
        for (Class<?> type : new Class<?>[]{TransponderRepository.class, AppLogic.class}) {
            var field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static TransponderRepository repository() {
        return TransponderRepository.getInstance(context());
    }

    /** Runs database work off the main thread, as the app does, and returns its result. */
    static <T> T onWorker(Callable<T> work) throws Exception {
        // A new executor is made for each call. get waits for the result and rethrows a failure
        // wrapped in ExecutionException, and shutdown in finally lets the thread end either way.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            return worker.submit(work).get();
        } finally {
            worker.shutdown();
        }
    }

    /** Runs the main looper, its clock in step with the real one, until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        long start = System.currentTimeMillis();
        long last = start;
        while (!condition.getAsBoolean()) {
            long now = System.currentTimeMillis();
            // After 30 s of wall time, fail throws an AssertionError and the loop ends.
            if (now - start > 30000) {
                fail("condition not met in time");
            }
            // The looper clock advances by exactly the wall time since the last pass, so delayed
            // messages fire about as late as they would on a device.
            ShadowLooper.idleMainLooper(now - last, TimeUnit.MILLISECONDS);
            last = now;
            try {
                // The short sleep gives worker threads time to make progress between checks.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The 64-byte device status that a terminal puts with P1 0x0F, as RfidBroadcastReceiver reads it. */
    static byte[] deviceStatus(String chipNo, int lockTime, int status) {
        // All values are little-endian. The chip number starts at offset 4. Offsets 20 to 27 hold
        // two ints, 28 to 31 hold four bytes, 32 to 47 hold the name, 48 holds the status short,
        // 50 holds the lock time, 54 holds a zero byte, and 55 to 63 hold nine bytes.
        ByteBuffer data = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        data.position(4);
        // Uses the platform charset. A chip number longer than 16 bytes has its tail overwritten
        // from offset 20.
        data.put(chipNo.getBytes());
        data.position(20);
        data.putInt(0x11223344).putInt(0x55667788);
        data.put(new byte[]{3, 2, 1}).put((byte) 7);
        // copyOf pads the name with zero bytes to exactly 16, or cuts it to 16.
        data.put(Arrays.copyOf("Front door".getBytes(), 16));
        data.putShort((short) status).putInt(lockTime).put((byte) 0);
        data.put(new byte[]{5, 0, 0, 6, 0, 0, 7, 0, 0});
        return data.array();
    }

    /**
     * Gives the certificate a random 16-byte id and 0xFFFF, then signs it with the signer's
     * private key; when subject and signer are the same pair, the certificate is self-signed.
     */
    static Certificate certificate(Certificate.CertType type, KeyPair subject, KeyPair signer) {
        Certificate cert = new Certificate(type, Crypto.randomBytes(16), 0xFFFF, new CertPublicKey(subject.getPublic()), null);
        cert.sign(signer.getPrivate());
        return cert;
    }

    /**
     * Stores the instance and the zero project as AppLogic.activate does after the licence server
     * accepted the app: the server's certificate chain ends with the app's main key. Returns the
     * zero project's key.
     */
    static byte[] activate() throws Exception {
        return onWorker(() -> {
            KeyPair server = Crypto.generateKeyPair();
            KeyPair main = Crypto.generateKeyPair();
            CertChain mainChain = new CertChain();
            // The main chain is the self-signed server certificate followed by the main
            // certificate that the server key signed.
            mainChain.add(certificate(Certificate.CertType.SERVER, server, server));
            mainChain.add(certificate(Certificate.CertType.TRANSPONDER_MAIN, main, server));
            Instance instance = new Instance();
            instance.setDeviceId(Crypto.randomBytes(8));
            instance.setTransponderId(Crypto.randomBytes(16));
            instance.setMainKey(Crypto.encodePrivateKey(main.getPrivate()));
            instance.setMainCert(mainChain.serialize());
            instance.setLastAppId(9000);
            repository().saveInstance(instance);

            byte[] appId = Crypto.randomBytes(16);
            KeyPair work = Crypto.generateKeyPair();
            // Parsing the serialized main chain gives a separate copy, so adding the request
            // certificate leaves mainChain unchanged.
            CertChain request = CertChain.parse(mainChain.serialize());
            Certificate csr = new Certificate(Certificate.CertType.TRANSPONDER_WORK, appId, 0, new CertPublicKey(work.getPublic()), null);
            csr.sign(main.getPrivate());
            request.add(csr);
            Project zero = Project.forKey(Project.ZERO_BLOCK);
            zero.setPublicKey(appId);
            // The stored fields hold what the code puts in them: the app id as the public key, the
            // serialized request chain as the private key, and the encoded work key as the session
            // key.
            zero.setPrivateKey(request.serialize());
            zero.setSessionKey(Crypto.encodePrivateKey(work.getPrivate()));
            zero.setSignature(Crypto.randomBytes(16));
            repository().saveProject(zero);
            // init runs only after both records are saved, so it finds the instance and the zero
            // project in the new database.
            AppLogic.getInstance(repository()).init();
            return zero.getSignature();
        });
    }
}
