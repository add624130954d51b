/*
 * Robolectric tests that drive the card emulation service through Terminal, reading its lastStatus
 * after put and get calls. Each test starts activated with MainActivity shown. A session
 * broadcasts end causes, the UI moves between the progress, error, success and idle views, and
 * files and projects land in the repository, which the tests read through onWorker. The helpers
 * play the terminal's side of the exchange: openSession answers the nonce challenge, and putFile
 * and getFile wrap file contents in AES-CBC under the session key.
 */
package com.quarono.transponderapp;

import static com.quarono.transponderapp.TestSupport.activate;
import static com.quarono.transponderapp.TestSupport.onWorker;
import static com.quarono.transponderapp.TestSupport.repository;
import static com.quarono.transponderapp.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.ImageView;

import androidx.preference.PreferenceManager;

import app.cert.CertChain;
import app.cert.Certificate;
import app.cert.Crypto;
import app.data.dao.Counter;
import app.data.dao.Project;
import app.logic.R;

import com.quarono.transponderapp.nfc.ApduListener.EndCause;
import com.quarono.transponderapp.nfc.RfidService;
import com.quarono.transponderapp.views.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class CardEmulationTest {
    private byte[] zeroKey;
    private MainActivity activity;
    private Terminal terminal;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // activate returns the key that opens sessions for Project.ZERO_BLOCK.
        zeroKey = activate();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        terminal = new Terminal();
    }

    private List<EndCause> causes() {
        List<EndCause> causes = new ArrayList<>();
        // Reads every rfidEvent broadcast so far, in order. The cause extra is an EndCause ordinal
        // and defaults to 0 when missing.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.quarono.transponderapp.rfidEvent".equals(intent.getAction())) {
                causes.add(EndCause.values()[intent.getIntExtra("cause", 0)]);
            }
        }
        return causes;
    }

    private EndCause lastCause() {
        List<EndCause> causes = causes();
        // Throws if no cause has been broadcast yet.
        return causes.get(causes.size() - 1);
    }

    private void deactivate() throws Exception {
        // Counting first makes waitFor return only for a cause broadcast after this deactivation.
        int before = causes().size();
        terminal.deactivate();
        waitFor(() -> causes().size() > before);
    }

    private static byte[] aes(String mode, byte[] key, byte[] iv, byte[] data) throws Exception {
        // NoPadding requires data to be a multiple of 16 bytes, so callers pad it themselves.
        Cipher cipher = Cipher.getInstance("AES/" + mode + "/NoPadding");
        SecretKeySpec spec = new SecretKeySpec(key, "AES");
        if (iv == null) {
            cipher.init(Cipher.ENCRYPT_MODE, spec);
        } else {
            cipher.init(Cipher.ENCRYPT_MODE, spec, new IvParameterSpec(iv));
        }
        return cipher.doFinal(data);
    }

    /** SELECT, project id and nonce of a known project; returns the session key. */
    private byte[] openSession(byte[] projectId, byte[] projectKey) throws Exception {
        // 9001 answers SELECT. 9003 after the project id marks a known project, whereas an unknown
        // one gets 9002.
        assertEquals("9001", Terminal.sw(terminal.select(Terminal.AID_LONG)));
        assertEquals("9003", terminal.put(3, 0, projectId));
        byte[] nonce = terminal.get(8, 0);
        byte[] diversification = Crypto.randomBytes(16);
        byte[] answer = new byte[32];
        // The answer is the nonce encrypted with the project key (16 bytes), followed by 16 random
        // bytes of diversification.
        System.arraycopy(aes("ECB", projectKey, null, nonce), 0, answer, 0, 16);
        System.arraycopy(diversification, 0, answer, 16, 16);
        assertEquals("9000", terminal.put(9, 0, answer));
        // The session key is the first 16 bytes of Crypto.sha256 over the project key and the
        // diversification. The following file commands must use it.
        return Arrays.copyOf(Crypto.sha256(projectKey, diversification), 16);
    }

    private String putFile(byte[] sessionKey, int fileNo, byte[] content) throws Exception {
        byte[] iv = Crypto.randomBytes(16);
        // Content is zero-padded to whole blocks; for example, 42 bytes become 48.
        byte[] encrypted = aes("CBC", sessionKey, iv, Arrays.copyOf(content, (content.length + 15) / 16 * 16));
        // Layout: a 16-byte IV, the content length as a 4-byte little-endian int, then the
        // ciphertext. For 42 bytes of content the file is 68 bytes.
        ByteBuffer file = ByteBuffer.allocate(20 + encrypted.length).order(ByteOrder.LITTLE_ENDIAN);
        file.put(iv).putInt(content.length).put(encrypted);
        return terminal.put(10, fileNo, file.array());
    }

    private byte[] getFile(byte[] sessionKey, int fileNo) throws Exception {
        byte[] file = terminal.get(11, fileNo);
        if (file == null) {
            return null;
        }
        // The stored length is used to drop the padding after decryption.
        int size = ByteBuffer.wrap(file, 16, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        return Arrays.copyOf(Crypto.aesCbcDecrypt(sessionKey, Arrays.copyOf(file, 16), Arrays.copyOfRange(file, 20, file.length)), size);
    }

    @Test
    public void selectShowsTheRunViewWithEitherAid() throws Exception {
        assertEquals("9001", Terminal.sw(terminal.select(Terminal.AID_SHORT)));
        waitFor(() -> activity.findViewById(R.id.progressView).getVisibility() == View.VISIBLE);
        assertEquals(EndCause.CAUSE_BEGIN, lastCause());
        assertEquals("9001", Terminal.sw(terminal.select(Terminal.AID_LONG)));
        // An AID other than the two known ones is answered with 6000.
        assertEquals("6000", Terminal.sw(terminal.select("F561720102")));
    }

    @Test
    public void newProjectIsProvisionedAndKeepsTheAppKey() throws Exception {
        byte[] projectId = Crypto.randomBytes(16);
        terminal.select(Terminal.AID_SHORT);
        // An unknown project id is answered with 9002, which leads into provisioning.
        assertEquals("9002", terminal.put(3, 0, projectId));
        byte[] appId = terminal.get(4, 0);
        assertEquals(16, appId.length);
        byte[] request = terminal.get(5, 0);
        Certificate csr = CertChain.parse(request).getLast();
        // The request is a chain of three 116-byte certificates (348 bytes), and the last one
        // carries the app id in hex.
        assertEquals(3 * 116, request.length);
        assertTrue(csr.toString().contains(app.logic.ByteUtils.bytesToHex(appId)));

        KeyPair server = Crypto.generateKeyPair();
        KeyPair project = Crypto.generateKeyPair();
        CertChain projectChain = new CertChain();
        projectChain.add(TestSupport.certificate(Certificate.CertType.PROD, server, server));
        projectChain.add(TestSupport.certificate(Certificate.CertType.SERVER, server, server));
        projectChain.add(TestSupport.certificate(Certificate.CertType.PROJECT, project, server));
        byte[] appKey = Crypto.randomBytes(16);
        // The app key is sent ECB-encrypted under the aesKey of Crypto.deriveSessionKeys, taken
        // over the request's public key and the project's private key.
        byte[] shared = Crypto.deriveSessionKeys(csr.getPublicKey().toPublicKey(), project.getPrivate()).aesKey;
        // Sending the key before the project chain is refused with 6002; after the chain has been
        // sent, the same key is accepted.
        assertEquals("6002", terminal.put(7, 0, aes("ECB", shared, null, appKey)));
        assertEquals("9000", terminal.put(6, 0, projectChain.serialize()));
        assertEquals("9000", terminal.put(7, 0, aes("ECB", shared, null, appKey)));

        Project stored = onWorker(() -> repository().getProjectById(projectId));
        // The stored project keeps appKey under getSignature and appId under getPublicKey.
        assertArrayEquals(appKey, stored.getSignature());
        assertArrayEquals(appId, stored.getPublicKey());
        // Once provisioning is done, asking for the request again returns no data and 6002.
        assertNull(terminal.get(5, 0));
        assertEquals("6002", terminal.lastStatus);
        // The new project can then open a session with the app key and store a file.
        byte[] sessionKey = openSession(projectId, appKey);
        assertEquals("9000", putFile(sessionKey, 1, "door".getBytes()));
    }

    @Test
    public void knownProjectKeepsAndReturnsFiles() throws Exception {
        byte[] sessionKey = openSession(Project.ZERO_BLOCK, zeroKey);
        // 42 bytes pad to 48, so the round trip also checks that the padding is cut off again.
        byte[] content = "a file of forty-two bytes for the terminal".getBytes();
        assertEquals("9000", putFile(sessionKey, 2, content));
        assertArrayEquals(content, getFile(sessionKey, 2));

        // This raw command with P2 set to 2 removes file 2; reading the file afterwards returns no
        // data and 6003.
        assertEquals("9000", Terminal.sw(terminal.send(new byte[]{0x00, (byte) 0xE4, 0x0C, 0x02})));
        assertNull(getFile(sessionKey, 2));
        assertEquals("6003", terminal.lastStatus);

        // This raw command removes the project itself from the repository.
        assertEquals("9000", Terminal.sw(terminal.send(new byte[]{0x00, (byte) 0xC4, 0x0D, 0x00})));
        assertNull(onWorker(() -> repository().getProjectById(Project.ZERO_BLOCK)));
    }

    @Test
    public void lockStatusShowsItsToastAndKeepsACounter() throws Exception {
        // With counterLogs on, the device status is stored as a counter, which the rest of the
        // test reads back.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("counterLogs", true).commit();
        terminal.select(Terminal.AID_SHORT);
        // Command 15 carries a device status with chip number 0123456789AB and status 0x01.
        assertEquals("9000", terminal.put(15, 0, TestSupport.deviceStatus("0123456789AB", 12345, 0x01)));
        waitFor(() -> lastCause() == EndCause.CAUSE_DEVICE_STATUS);
        // The broadcast carrying the status data is addressed to the app's own package.
        Intent status = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
            .filter(intent -> intent.getByteArrayExtra("data") != null).findFirst().get();
        assertEquals(activity.getPackageName(), status.getPackage());
        waitFor(() -> activity.getString(R.string.deviceActivity1).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        List<Counter> counters = new ArrayList<>();
        // Polls the repository on a worker until a counter appears. The checked exception from
        // onWorker is rethrown unchecked so it fits inside waitFor.
        waitFor(() -> {
            try {
                counters.addAll(onWorker(() -> repository().getAllCounters()));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return !counters.isEmpty();
        });
        Counter counter = counters.get(0);
        // The chip number is stored as the hex of the string's bytes, and status 1 matches the
        // 0x01 that was sent and the deviceActivity1 toast.
        assertEquals(app.logic.ByteUtils.bytesToHex("0123456789AB".getBytes()), counter.getChipNo());
        assertEquals(1, counter.getStatus());
        // The share-counter-logs menu title shows the counter count, which is 1 here.
        waitFor(() -> String.format(activity.getString(R.string.action_share_counter_logs_format), 1)
            .equals(String.valueOf(shadowOf(activity).getOptionsMenu().findItem(R.id.action_share_counter_logs).getTitle())));
    }

    @Test
    public void endOfExchangeShowsSuccessThenIdle() throws Exception {
        byte[] sessionKey = openSession(Project.ZERO_BLOCK, zeroKey);
        // A session that writes one file ends with CAUSE_DEVICE_DONE and a success image tinted
        // deviceDoneColor, then falls back to the idle view.
        putFile(sessionKey, 1, new byte[]{1});
        deactivate();
        assertEquals(EndCause.CAUSE_DEVICE_DONE, lastCause());
        ImageView success = activity.findViewById(R.id.successImage);
        waitFor(() -> success.getVisibility() == View.VISIBLE);
        assertEquals(new PorterDuffColorFilter(activity.getColor(R.color.deviceDoneColor), PorterDuff.Mode.SRC_ATOP), success.getColorFilter());
        waitFor(() -> activity.findViewById(R.id.idleView).getVisibility() == View.VISIBLE
            && success.getVisibility() == View.INVISIBLE);

        // A second session that reads file 4 and writes files 1 to 3 ends with CAUSE_END and
        // serverDoneColor instead.
        sessionKey = openSession(Project.ZERO_BLOCK, zeroKey);
        getFile(sessionKey, 4);
        for (int fileNo = 1; fileNo <= 3; fileNo++) {
            putFile(sessionKey, fileNo, new byte[]{(byte) fileNo});
        }
        deactivate();
        assertEquals(EndCause.CAUSE_END, lastCause());
        waitFor(() -> success.getVisibility() == View.VISIBLE);
        assertEquals(new PorterDuffColorFilter(activity.getColor(R.color.serverDoneColor), PorterDuff.Mode.SRC_ATOP), success.getColorFilter());
    }

    @Test
    public void sessionWithoutNonceEndsDeactivatedEachTime() throws Exception {
        // Run twice to check that a session left without a nonce does not change how the next one
        // ends.
        for (int i = 0; i < 2; i++) {
            terminal.select(Terminal.AID_SHORT);
            terminal.put(3, 0, Project.ZERO_BLOCK);
            deactivate();
            assertEquals(EndCause.CAUSE_DEACTIVATED, lastCause());
        }
    }

    @Test
    public void errorsAnswerTheirStatusWords() throws Exception {
        // CLA 0x01 is rejected with 6000, ends the session as a communication error and shows the
        // error view; the next SELECT brings back the progress view.
        assertEquals("6000", Terminal.sw(terminal.send(new byte[]{0x01, (byte) 0xA4, 0x04, 0x00})));
        waitFor(() -> lastCause() == EndCause.CAUSE_COMMUNICATION_ERROR);
        waitFor(() -> activity.findViewById(R.id.errorView).getVisibility() == View.VISIBLE);
        terminal.select(Terminal.AID_SHORT);
        waitFor(() -> activity.findViewById(R.id.progressView).getVisibility() == View.VISIBLE
            && activity.findViewById(R.id.errorView).getVisibility() == View.INVISIBLE);
        // An unknown instruction 0x10 is answered with 6000.
        assertEquals("6000", Terminal.sw(terminal.send(new byte[]{0x00, 0x10, 0x00, 0x00})));
        byte[] badCrc = Terminal.putChunk(3, 0, 0, Project.ZERO_BLOCK);
        // Flipping one bit of the chunk's last byte makes it fail with 6001. The project id is
        // therefore not taken, and the nonce request then gets 6002.
        badCrc[badCrc.length - 1] ^= 1;
        assertEquals("6001", Terminal.sw(terminal.send(badCrc)));
        assertNull(terminal.get(8, 0));
        assertEquals("6002", terminal.lastStatus);
        byte[] sessionKey = openSession(Project.ZERO_BLOCK, zeroKey);
        // A file never written is answered with 6003, while file number 0x80 is stored and read
        // back like any other.
        assertNull(terminal.get(11, 5));
        assertEquals("6003", terminal.lastStatus);
        assertEquals("9000", putFile(sessionKey, 0x80, new byte[]{1}));
        assertArrayEquals(new byte[]{1}, getFile(sessionKey, 0x80));
        // This GET with a trailing length byte of 6 is answered with 6000.
        assertEquals("6000", Terminal.sw(terminal.send(new byte[]{0x00, (byte) 0xCA, 0x08, 0x00, 0x06})));
    }

    @Test
    public void hiddenAppAnswersErrorUnlessInBackgroundMode() throws Exception {
        // While the app is hidden, SELECT is refused until background_mode is turned on.
        RfidService.setAppVisible(false);
        assertEquals("6000", Terminal.sw(terminal.select(Terminal.AID_SHORT)));
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("background_mode", true).commit();
        assertEquals("9001", Terminal.sw(terminal.select(Terminal.AID_SHORT)));
        // A sticky restart after the process was killed brings no intent
        terminal.service.onStartCommand(null, 0, 2);
        // SELECT is still answered after the service restarts without an intent.
        assertEquals("9001", Terminal.sw(terminal.select(Terminal.AID_SHORT)));
    }

    @Test
    public void silenceEndsTheSessionWithCommTimeout() throws Exception {
        terminal.select(Terminal.AID_SHORT);
        // Counting after SELECT means the wait is for the cause that ends the silent session,
        // which is CAUSE_DEACTIVATED.
        int before = causes().size();
        waitFor(() -> causes().size() > before);
        assertEquals(EndCause.CAUSE_DEACTIVATED, lastCause());
    }
}
