/*
 * Drives one session with a lock over a tag transport. start creates a fresh Status and hands this
 * task to the transport's execute, which calls run. run resets and flushes the transport and waits
 * the transport's settle time. It then either polls the status until the listener cancels, or
 * waits for full charge and presents the stored files once. Every exchange sends a command, checks
 * for cancellation and reads a reply under one ten-second deadline; the listener parses each reply
 * into the shared Status and decides whether the charge is full.
 */
package app.nfc;

import app.logic.AppLog;
import app.logic.ByteUtils;
import app.logic.PacketBuffer;
import app.logic.StringRes;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.util.Arrays;

public class LockSession implements Task {
    private static final String TAG = "m";

    /** Delay between status polls (read from preferences). */
    private static int pollDelayMs = 350;

    /** Set to start repeated status polling instead of file presentation. */
    private final boolean periodic;

    /**
     * start creates it anew, and the listener's handleResponse fills it in; fetchStatus reads
     * designator and function from it, so run must only be reached through start.
     */
    private Status status; // status of the current session

    private final Storage storage;     // stored project and lock files
    private final TagTransport tagIo;  // tag I/O
    private final Listener listener;   // response handling and cancellation

    public LockSession(Context context, TagTransport tagTransport, Storage storage, boolean periodic,
                       Listener listener) {
        this.tagIo = tagTransport;
        this.storage = storage;
        this.periodic = periodic;
        this.listener = listener;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        pollDelayMs = prefs.getInt(context.getString(StringRes.pref_status_delay), 350);
    }

    /** Sends a command and returns the lock's response, or null if cancelled or echoed. */
    private byte[] fetchResponse(byte[] command) throws Exception {
        byte[] response;
        // The deadline is computed once and passed to both transmit and receive, so the two calls
        // share one ten-second budget rather than getting ten seconds each.
        final long timeoutMs = System.currentTimeMillis() + 10000; // 10s absolute deadline for this exchange
        tagIo.transmit(command, timeoutMs);
        // Checked between send and receive, so a cancellation during transmit skips the read; a
        // null result makes every caller end the session with false.
        if (listener.isCancelled()) return null;
        response = tagIo.receive(timeoutMs);
        if (Arrays.equals(response, command)) {
            AppLog.error(TAG, "fetchResponse - response is same as request");
            return null;
        }
        return response;
    }

    /** Requests the lock's status, returns null if cancelled or echoed. */
    private byte[] fetchStatus() throws Exception {
        Log.d(TAG, "fetchStatus");
        final long timeoutMs = System.currentTimeMillis() + 10000; // 10s absolute deadline for this exchange
        // A three-byte request: designator and function come from the current status, followed by
        // the fixed byte 5.
        PacketBuffer pb = PacketBuffer.allocate(3);
        pb.putByte(status.designator);
        pb.putByte(status.function);
        pb.putByte(5);
        tagIo.transmit(pb.getData(), timeoutMs);
        if (listener.isCancelled()) return null;
        byte[] response = tagIo.receive(timeoutMs);
        if (Arrays.equals(response, pb.getData())) {
            AppLog.error(TAG, "fetchStatus - response is same as request");
            return null;
        }
        return response;
    }

    /** Read status periodically - until user cancels */
    private boolean periodicStatus() throws Exception {
        byte[] response = fetchStatus(); // initial status poll
        if (response == null) { // no valid response
            return false;
        }
        // A fixed progress value of 50 is reported after the first valid reply; it is not read
        // from the lock.
        listener.reportCharge(50);
        Log.d(TAG, "periodicStatus - status response: "+ ByteUtils.bytesToHex(response));
        boolean result = listener.handleResponse(response, status);
        // The result is the listener's verdict on the last reply, but it is returned only when
        // cancellation is seen at the loop head; a cancellation after the sleep, or a missing
        // reply, returns false instead.
        while (!listener.isCancelled()) {
            ByteUtils.sleepQuietly(pollDelayMs);
            if (listener.isCancelled()) return false;
            response = fetchStatus();
            if (response == null) return false; // no valid response
            Log.d(TAG, "processImpl - status response: "+ ByteUtils.bytesToHex(response));
            result = listener.handleResponse(response, status);
        }
        return result;
    }

    /** Presents stored files to the lock. */
    private boolean presentFiles() throws Exception {
        // Files are sent only once the lock reports full charge; if polling gives up, is cancelled
        // or gets no valid reply, nothing is sent.
        if (!waitForCharge()) return false;

        byte mode;
        // check if stored files exists
        Log.i(TAG, "presentFiles - current "+status);
        // Both loads use the project and lock IDs that parseStatus wrote into status while
        // waitForCharge was polling.
        byte[] projectFileData = storage.loadProjectFiles(status.projectId);
        byte[] lockFileData = storage.loadLockFiles(status.projectId, status.lockId);
        byte[] command;
        // The combined length decides the path: 0 project bytes and 120 lock bytes still build the
        // stored-files command with mode 0x03, and only when both are empty is the file list used
        // with mode 0x04.
        if (projectFileData.length + lockFileData.length > 0) {
            // stored files exist - build a command from them
            command = Command.buildCommand(projectFileData, lockFileData, status);
            mode = 0x03;
        } else {
            // no stored files - build a command from the file list
            command = Files.buildFileCommand(storage.loadFileList(), status);
            mode = 0x04;
        }
        byte[] response = fetchResponse(command);
        if (response == null) return false;
        AppLog.debug(TAG, "presentFiles - response: " + ByteUtils.bytesToHex(response));
        // The storage result decides the return value; the listener call afterwards only updates
        // the reported status, and its boolean is ignored.
        boolean result = storage.applyResponse(response, mode, status);
        listener.handleResponse(response, status);
        return result;
    }

    /** Polls the status until the lock reports full charge, returns whether it does. */
    private boolean waitForCharge() throws Exception {
        // read current status
        AppLog.info(TAG, "waitForCharge - waiting for full charge...");
        byte[] response = fetchStatus();
        if (response == null) return false;
        // Another fixed progress value, not a measured charge.
        listener.reportCharge(75);
        boolean isFullyCharged = listener.handleResponse(response, status);

        // wait for full charge
        int tries = 0; // max 10 status polls
        // At most ten more polls follow the first one, each after pollDelayMs; with the default
        // 350 ms that is about 3.5 s of sleeping, plus the exchanges, before giving up with false.
        while (!isFullyCharged && !listener.isCancelled() && tries < 10) {
            // repeat status until full charge is reached
            ByteUtils.sleepQuietly(pollDelayMs);
            if (listener.isCancelled()) return false;
            response = fetchStatus();
            if (response == null) return false; // no valid response
            isFullyCharged = listener.handleResponse(response, status);
            // Once the listener sets an error message, waiting stops early and returns whatever
            // charge verdict that reply gave.
            if (status.errorMessage != null && !status.errorMessage.isEmpty()) return isFullyCharged; // return if error occurred
            tries++;
        }
        return isFullyCharged;
    }

    /** Whether the last error code is one of the fatal lock errors. */
    @Override
    public boolean hasFatalError() {
        // The int code is cut to its low byte before lookup, so a stored 0x1A3 is looked up as
        // 0xA3.
        ErrorCode error = ErrorCode.fromCode((byte)(status.errorCode & 0xFF));
        return ByteUtils.newList(new ErrorCode[]{ErrorCode.NO_CREDENTIALS,
                        ErrorCode.INCORRECT_STATE,
                        ErrorCode.INCORRECT_HMAC,
                        ErrorCode.NOT_IN_END_POSITION})
            .contains(error);
    }

    /** Starts a session with a fresh status. */
    public boolean start(int tries) {
        // Each start discards the previous status, so values from an earlier session never carry
        // over; tries goes straight to the transport's execute.
        status = new Status();
        return tagIo.execute(this, tries);
    }

    @Override
    public boolean isCancelled() {
        return listener.isCancelled();
    }

    /** Prepares the transport, then polls the status or presents the files. */
    @Override
    public boolean run() throws Exception {
        tagIo.reset();
        tagIo.flush();

        // pause before talking to the tag
        ByteUtils.sleepQuietly(TagTransport.settleMs);

        if (periodic) {
            return periodicStatus();
        }

        return presentFiles();
    }
}
