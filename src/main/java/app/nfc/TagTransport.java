/*
 * reset connects, flush clears leftovers, transmit sends a request in chunks and receive collects
 * the reply. transmit and receive take a deadline in System.currentTimeMillis terms. Every
 * exchange goes through command, which turns a non-zero status byte into an IOException, so a
 * single failed chunk ends the whole call. execute wraps a Task in retries and swallows these
 * exceptions, so a broken try simply counts as failed.
 */
package app.nfc;

import app.logic.AppLog;
import app.logic.ByteUtils;

import android.content.Context;
import android.nfc.Tag;
import android.nfc.tech.NfcV;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Carries messages to and from a lock over NfcV with three custom ISO 15693 commands, each sent
 * as [0x02 flags, command, 0x04 IC manufacturer, parameters]:
 * <ul>
 * <li>0xC0 WRITE [last, up to 64 bytes]: appends a chunk to the lock's inbox; the lock handles the
 * message once the chunk marked last (1) arrives;</li>
 * <li>0xC1 READ: takes the next chunk of the lock's reply as [0x00, state, bytes], state 0 for the
 * last chunk, 1 when more follow, 2 while the reply is not ready;</li>
 * <li>0xC2 CLEAR: empties the inbox and the reply.</li>
 * </ul>
 * The lock answers [0x00, ...] or, as in ISO 15693, [0x01, error code].
 */
public class TagTransport {
    private static final String TAG = "t";
    private static final int CHUNK = 64;

    /** Pause after connecting, before the first command. */
    public static int settleMs = 50;

    private final NfcV nfc;

    /** The context is not needed by this transport. */
    public TagTransport(Context context, Tag tag) {
        this.nfc = NfcV.get(tag);
    }

    private byte[] command(int code, byte[] parameters) throws IOException {
        // A frame is three fixed bytes plus the parameters. An empty reply, or one whose first
        // byte is not 0x00, throws with the reply shown in hex.
        byte[] frame = new byte[3 + parameters.length];
        frame[0] = 0x02;
        frame[1] = (byte) code;
        frame[2] = 0x04;
        System.arraycopy(parameters, 0, frame, 3, parameters.length);
        byte[] reply = nfc.transceive(frame);
        if (reply.length == 0 || reply[0] != 0x00) {
            throw new IOException("Command 0x" + Integer.toHexString(code) + " failed: " + ByteUtils.bytesToHex(reply));
        }
        return reply;
    }

    /** Runs the task up to tries times, until it succeeds, is cancelled or hits a fatal error. */
    public boolean execute(Task task, int tries) {
        // Cancellation is checked before each try. An exception is logged and counts as a failed
        // try, and hasFatalError is consulted only after run returns false.
        for (int i = 0; i < tries && !task.isCancelled(); i++) {
            try {
                if (task.run()) {
                    return true;
                }
                if (task.hasFatalError()) {
                    return false;
                }
            } catch (Exception e) {
                AppLog.warn(TAG, "execute - try " + (i + 1) + ": " + e);
            }
        }
        return false;
    }

    /** Connects afresh. */
    public void reset() throws IOException {
        // Closing first makes reset work whether or not the tag is already connected.
        if (nfc.isConnected()) {
            nfc.close();
        }
        nfc.connect();
    }

    /** Drops whatever the lock still holds from an earlier message. */
    public void flush() throws IOException {
        command(0xC2, new byte[0]);
    }

    public void transmit(byte[] data, long deadline) throws IOException {
        int offset = 0;
        // The do-while sends at least one chunk, so empty data still goes out as a single chunk
        // marked last.
        do {
            if (System.currentTimeMillis() > deadline) {
                throw new IOException("Timeout while sending");
            }
            // For example, 150 bytes go out as 64, 64 and 22, with the last flag set only on the
            // 22-byte chunk. The deadline is checked before each chunk, not during a transceive.
            int count = Math.min(CHUNK, data.length - offset);
            byte[] parameters = new byte[1 + count];
            parameters[0] = (byte) (offset + count == data.length ? 1 : 0);
            System.arraycopy(data, offset, parameters, 1, count);
            command(0xC0, parameters);
            offset += count;
        } while (offset < data.length);
    }

    public byte[] receive(long deadline) throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        while (true) {
            byte[] reply = command(0xC1, new byte[0]);
            if (reply.length < 2) {
                throw new IOException("Reply chunk without state");
            }
            // State 2 means the reply is not ready: poll again every 20 ms until the deadline
            // passes.
            if (reply[1] == 2) {
                if (System.currentTimeMillis() > deadline) {
                    throw new IOException("Timeout while waiting for the reply");
                }
                ByteUtils.sleepQuietly(20);
                continue;
            }
            // Any state other than 2 appends the bytes after the two-byte header. Only state 0
            // ends the message, so state 1, or any other value, asks for another chunk.
            message.write(reply, 2, reply.length - 2);
            if (reply[1] == 0) {
                return message.toByteArray();
            }
        }
    }
}
