/*
 * Acts as the session listener and bridges lock sessions to the host. onTagDiscovered resets the
 * per-scan state, opens the tag as NfcV, runs a LockSession on the calling thread and then emits
 * one outcome event. During the session, handleResponse parses status replies by byte offset,
 * checks the HMAC trailer, emits STATUS bundles and copies the parsed Status into this reader's
 * fields through applyStatus. communicate then uses those fields to choose between SUCCESS, ERROR
 * and TAG_LOST. busy makes the reader skip tags that arrive while one is handled, ready limits
 * when cancelScan emits TAG_LOST, and the session polls cancelled to stop early.
 */
package app.nfc;

import app.logic.AppLog;
import app.logic.ByteUtils;
import app.logic.PacketBuffer;
import app.logic.StringRes;
import app.cert.Crypto;

import com.quarono.transponderapp.db.TransponderRepository;

import android.app.Activity;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class NfcReader implements Listener {
    private static final String TAG = "n";

    /** Host context: activity + event emission. */
    private final Host host;
    /** Pause between connect and first transmission. */
    private static int timeoutMs = 700;

    /**
     * Null on devices without NFC, which checkNfcState reports as NOT_AVAILABLE.
     */
    private final NfcAdapter adapter;
    /**
     * Outcome fields of the last applied Status: resetState clears them and communicate copies
     * them into the result bundle.
     */
    private byte statusCode;
    private byte modeByte;
    private byte boltState;
    private boolean playSound;
    private String errorMessage;
    private String infoMessage;
    /**
     * True from the start of a session until onTagDiscovered finishes; it makes new tags be
     * ignored meanwhile, and cancelScan returns it.
     */
    private boolean busy;
    /**
     * Starts true and is false while a tag is handled, so cancelScan emits TAG_LOST only when no
     * tag is in progress.
     */
    private boolean ready = true;
    private boolean cancelled;

    public NfcReader(Host host) {
        this.host = host;
        adapter = NfcAdapter.getDefaultAdapter(host.getActivity()); // null if device has no NFC
    }

    /** Translates the raw lock {@code ErrorCode} into localized user-facing strings. */
    private void applyStatus(Status current) {
        AppLog.info(TAG, "checkForErrors - " + current);
        // Only the low byte of the error code is kept, the same way hasFatalError looks it up.
        statusCode = (byte)(current.errorCode & 0xFF);
        modeByte = current.mode;
        playSound = current.flagged;
        boltState = current.bolt;
        // A message already set during parsing (wrong length, designator, function or HMAC) takes
        // precedence and leaves infoMessage untouched; otherwise both messages are cleared and
        // rebuilt from the code.
        if (current.errorMessage != null && !current.errorMessage.isEmpty()) {
            errorMessage = current.errorMessage;
        } else {
            errorMessage = null;
            infoMessage = null;
            // Enum values without a case fall to default and leave both messages null, which
            // communicate then reports as success.
            switch (ErrorCode.fromCode(statusCode)) {
                case TRANSPONDER_ADDED: {
                    infoMessage = host.getActivity().getString(StringRes.msg_transponder_added);
                    break;
                }
                case TRANSPONDER_DELETED: {
                    infoMessage = host.getActivity().getString(StringRes.msg_transponder_deleted);
                    break;
                }
                case OPENED: {
                    infoMessage = host.getActivity().getString(StringRes.msg_opened);
                    break;
                }
                case CLOSED: {
                    infoMessage = host.getActivity().getString(StringRes.msg_closed);
                    break;
                }
                case INCORRECT_HMAC: {
                    errorMessage = host.getActivity().getString(StringRes.error_incorrect_hmac);
                    break;
                }
                case REPLY_ISSUE: {
                    errorMessage = host.getActivity().getString(StringRes.error_reply_issue);
                    break;
                }
                case INCORRECT_STATE: {
                    errorMessage = host.getActivity().getString(StringRes.error_incorrect_state);
                    break;
                }
                case INSUFFICIENT_CHARGE: {
                    errorMessage = host.getActivity().getString(StringRes.error_insufficient_charge);
                    break;
                }
                case NOT_IN_END_POSITION: {
                    errorMessage = host.getActivity().getString(StringRes.error_not_in_end_position);
                    break;
                }
                case NO_CREDENTIALS: {
                    errorMessage = host.getActivity().getString(StringRes.error_no_credentials);
                    break;
                }
                case GENERAL_ERROR: {
                    errorMessage = host.getActivity().getString(StringRes.error_general);
                    break;
                }
                case UNKNOWN: {
                    // No localized text exists for this case, so the raw low byte is shown in hex
                    // instead.
                    errorMessage = "Unknown Error Code " + ByteUtils.bytesToHex(new byte[]{(byte) (current.errorCode & 0xFF)});
                    break;
                }
                default:
                    break;
            }
        }
    }

    /** Runs a session with the tag and reports the outcome to the host. */
    private void communicate(Tag tag) {
        // NfcV.get gives null for tags without NfcV support; the return inside the try then leaves
        // the whole method, so neither TAG_VALID nor any outcome event is emitted.
        NfcV nfc = NfcV.get(tag);
        boolean executed = false;
        try {
            try {
                if (nfc == null) return;
                busy = true;
                host.emit(Host.Event.TAG_VALID, null); // tag type is OK
                // The pause length comes from preferences through resetState; an interrupt here
                // throws, is logged below and leaves executed false.
                Thread.sleep(timeoutMs); // brief settle before talking to the tag
                final Activity activity = host.getActivity();
                final LockSession session = new LockSession(activity,
                    new TagTransport(activity, tag),
                    new Storage(TransponderRepository.getInstance(activity)),
                    host.isPeriodic(),
                    this);
                // The whole session runs on this thread with up to three tries through the
                // transport; this reader is the listener, so the session reads cancelled and feeds
                // its replies back here.
                executed = session.start(3);
            } finally {
                if (nfc != null) nfc.close();
            }
        } catch (Exception e) {
            AppLog.warn(TAG, "communicate - "+e, e);
        }
        Bundle bundle = new Bundle();
        bundle.putByte("statusCode", statusCode);
        bundle.putByte("modeByte", modeByte);
        bundle.putBoolean("playSound", playSound);
        bundle.putByte("boltState", boltState);
        // The order matters: a failed session reports ERROR if a message was gathered, otherwise
        // TAG_LOST with the error flag; a completed but cancelled session reports a bare TAG_LOST
        // even when messages exist; only then are ERROR and SUCCESS chosen.
        if (!executed) {
            if (errorMessage != null) {
                bundle.putString("errorMessage", errorMessage);
                host.emit(Host.Event.ERROR, bundle);
            } else {
                bundle.putBoolean("error", true);
                host.emit(Host.Event.TAG_LOST, bundle);
            }
        } else if (cancelled) {
            host.emit(Host.Event.TAG_LOST, null);
        } else if (errorMessage != null) {
            bundle.putString("errorMessage", errorMessage);
            host.emit(Host.Event.ERROR, bundle);
        } else {
            if (infoMessage != null) bundle.putString("infoMessage", infoMessage);
            host.emit(Host.Event.SUCCESS, bundle);
        }
    }

    /** Parse raw status response, return true if charge >= 98%. */
    private boolean parseStatus(byte[] response, Status partial) {
        // Only replies of exactly 0x90 or 0x80 bytes are parsed; the offsets below reach index 99
        // at most, which both lengths cover.
        if (response.length == 0x90 || response.length == 0x80) {
            byte tag = response[0];
            if (tag != partial.designator) {
                partial.errorMessage = "Wrong designator: 0x" + ByteUtils.bytesToHex(new byte[]{tag});
                AppLog.error(TAG, "parseStatus - " + partial.errorMessage);
                return false;
            }
            byte version = response[1];
            byte function = response[2];
            // Byte 2 must be 0x85, the same value handleResponse used to route the reply here.
            if (function != (byte)0x85) {
                partial.errorMessage = "Wrong function: 0x0" + ByteUtils.bytesToHex(new byte[]{function}) + ", expected: 0x85";
                AppLog.error(TAG, "parseStatus - " + partial.errorMessage);
                return false;
            }
            byte[] sessionKey = partial.sessionKey();
            // When the HMAC check fails, the mode is read from byte 27 so the message can differ
            // in install mode. A one-shot scan is then cancelled and rejected, while in periodic
            // mode parsing continues with the error message kept.
            boolean result = Crypto.verifyHmacTrailer(sessionKey, response);
            if (result == false) {
                byte params = response[27];
                partial.mode = (byte)(params & 0x03);
                partial.flagged = ((params & 0x80) != 0x00);
                Mode mode = Mode.fromByte(partial.mode);
                if (mode == Mode.INSTALL) {
                    partial.errorMessage = host.getActivity().getString(StringRes.error_hmac_install_mode);
                } else {
                    partial.errorMessage = host.getActivity().getString(StringRes.error_hmac);
                }
                AppLog.error(TAG, "parseStatus - " + partial.errorMessage);
                if (!host.isPeriodic()) {
                    // This sets cancelled, which the session polls before each exchange and poll.
                    cancelScan();
                    return false;
                }
            }
            byte lowByte = response[3];
            int errorCode = lowByte & 0xFF;
            partial.errorCode = errorCode;
            // Codes of 0x10 and above stop parsing before the STATUS event, with the code already
            // stored for applyStatus; a code such as 0x02 continues.
            if (errorCode >= 0x10) {
                // error code >= 0x10 indicates an issue
                return false;
            }
            StringBuilder stringBuilder = new StringBuilder();
            byte[] productId = Arrays.copyOfRange(response, 4, 8);
            stringBuilder.append("Product ID: ").append(ByteUtils.bytesToHex(productId)).append("\n");
            byte[] firmWareBytes = Arrays.copyOfRange(response, 8, 11);
            String firmware = ByteUtils.versionFromBytes(firmWareBytes);
            stringBuilder.append("FW version: ").append(ByteUtils.bytesToHex(Arrays.copyOfRange(response, 8, 12))).append("\n");
            stringBuilder.append("HW version: ").append(ByteUtils.bytesToHex(Arrays.copyOfRange(response, 12, 16))).append("\n");
            byte[] machineType = Arrays.copyOfRange(response, 16, 24);
            partial.productId = machineType;
            int charge = (int)(response[24] & 0xFF);
            partial.charge = charge;
            // A little-endian 16-bit value: byte 25 = 0x10 and byte 26 = 0x0E give 0x0E10 = 3600
            // mV.
            int voltage = ((response[26] << 8) & 0xFF00) | (response[25] & 0xFF);
            partial.voltage = voltage;
            stringBuilder.append("Status: ").append(charge).append("%, ").append(voltage).append("mV\n");
            // The low two bits give the mode and the top bit gives the flag that later becomes
            // playSound; for example, 0x82 gives mode 2 with flagged true.
            int modeRaw = response[27] & 0xFF;
            partial.mode = (byte)(modeRaw & 0x03);
            partial.flagged = (modeRaw & 0x80) != 0;
            Mode mode = Mode.fromByte(partial.mode);
            stringBuilder.append("Mode: ").append(mode.name()).append(" (0x0").append(partial.mode).append(")\n");
            // As with the mode byte, the low two bits are the bolt state and the top bit is shown
            // as the factory state.
            int boltRaw = response[28] & 0xFF;
            partial.bolt = (byte) (boltRaw & 0x03);
            boolean factoryState = (boltRaw & 0x80) != 0;
            stringBuilder.append("Status: 0x").append(ByteUtils.bytesToHex(new byte[]{(byte)(boltRaw)})).append("\n");
            stringBuilder.append("Factory State: ").append(factoryState).append("\n");
            stringBuilder.append("Bolt: ").append(BoltState.fromByte(partial.bolt)).append("\n");
            int mechanic = response[29] & 0xFF;
            stringBuilder.append("Mech.: ");
            if (mechanic == 0xa0) {
                stringBuilder.append("END");
            } else {
                stringBuilder.append("Unknown");
            }
            stringBuilder.append("\n");
            // All-zero IDs become empty strings; any other bytes are decoded as UTF-8 in full, so
            // trailing zero bytes stay in the string as NUL characters.
            byte[] projectIdBytes = Arrays.copyOfRange(response, 32, 40);
            if (ByteUtils.isAllZero(projectIdBytes)) {
                partial.projectId = "";
            } else {
                partial.projectId = new String(projectIdBytes, StandardCharsets.UTF_8);
            }
            byte[] lockIdBytes = Arrays.copyOfRange(response, 40, 48);
            if (ByteUtils.isAllZero(lockIdBytes)) {
                partial.lockId = "";
            } else {
                partial.lockId = new String(lockIdBytes, StandardCharsets.UTF_8);
            }
            byte[] productNameBytes = Arrays.copyOfRange(response, 48, 64);
            final String productName = ByteUtils.fromCString(productNameBytes);
            stringBuilder.append("Project ID: '").append(partial.projectId).append("'\nLock ID: '").append(partial.lockId).append("'\n");
            stringBuilder.append("Product Name: '").append(productName).append("'\n");
            final String deviceName;
            // The device name uses a 32-byte field; all zeros give an empty name.
            byte[] deviceNameBytes = Arrays.copyOfRange(response, 64, 96);
            if (ByteUtils.isAllZero(deviceNameBytes)) {
                deviceName = "";
            } else {
                deviceName = ByteUtils.fromCString(deviceNameBytes);
            }
            stringBuilder.append("Device Name: '").append(deviceName).append("'\n");
            // version is a signed byte, so values from 0x80 up are negative and skip this field
            // just like versions 0 and 1 do.
            if (version >= 2) {
                long functionState = PacketBuffer.bytesToUint32LE(Arrays.copyOfRange(response, 96, 100));
                stringBuilder.append("Cred.Rev.: ").append(functionState).append("\n");
            }
            Bundle bundle = new Bundle();
            bundle.putInt("charge", partial.charge);
            bundle.putInt("voltage", partial.voltage);
            bundle.putByte("boltState", partial.bolt);
            bundle.putString("firmware", firmware);
            bundle.putString("productName", productName);
            bundle.putString("deviceName", deviceName);
            bundle.putString("summary", stringBuilder.toString());
            host.emit(Host.Event.STATUS, bundle);
            // A charge of 98 or more counts as full; 97, for example, keeps waitForCharge polling.
            return (charge >= 98);
        }
        // Any other length is rejected with a message that applyStatus then passes on unchanged.
        partial.errorMessage = "Wrong status length: " + response.length;
        AppLog.error(TAG, "parseStatus - " + partial.errorMessage);
        return false;
    }

    /**
     * Runs before each tag: it clears the outcome fields, sets ready to false so cancelScan stays
     * silent while the tag is handled, and reloads the connect pause.
     */
    private void resetState() {
        cancelled = false;
        ready = false;
        errorMessage = null;
        infoMessage = null;
        statusCode = 0x00;
        modeByte = 0x00;
        boltState = 0x00;
        playSound = false;
        final Activity activity = host.getActivity();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        timeoutMs = prefs.getInt(activity.getString(StringRes.pref_tag_delay), 700);
    }

    /** Handles a lock response, returns true if it is a status reporting full charge. */
    @Override
    public boolean handleResponse(byte[] response, Status partial) {
        // Replies shorter than three bytes have no type byte and are ignored without touching the
        // status or the fields.
        if (response == null || response.length < 3) return false;

        boolean result = false;
        byte type = response[2];
        // Only status replies are parsed; other replies leave partial as it is, but applyStatus
        // still runs so the fields follow partial.
        if (type == (byte) 0x85) {
            // response is a status file
            result = parseStatus(response, partial);
        }
        applyStatus(partial);
        return result;
    }

    @Override
    public void reportCharge(int charge) {
        // The bundle holds only the charge, unlike the full bundle that parseStatus emits.
        Bundle bundle = new Bundle();
        bundle.putInt("charge", charge);
        host.emit(Host.Event.STATUS, bundle);
    }

    /**
     * The return value, busy, tells the caller whether a session was running when the cancel was
     * requested.
     */
    public boolean cancelScan() {
        cancelled = true;
        if (ready) {
            host.emit(Host.Event.TAG_LOST, null);
        }
        return busy;
    }

    /** Returns current NFC state from the device's adapter. */
    public NfcState checkNfcState() {
        if (adapter == null) {
            Log.d(TAG, "No NFC available");
            return NfcState.NOT_AVAILABLE;
        } else if (adapter.isEnabled()) {
            Log.d(TAG, "NFC enabled");
            return NfcState.ENABLED;
        } else {
            Log.d(TAG, "NFC disabled");
            return NfcState.DISABLED;
        }
    }

    /** Called when the system signals that a tag has been detected.*/
    public void onTagDiscovered(Tag tag) {
        AppLog.info(TAG, "onTagDiscovered - " + tag);
        // busy is still true while communicate runs, so a tag reported meanwhile is dropped
        // without any event.
        if (busy) return; // skip tag if already working on a tag
        Bundle bundle = new Bundle();
        bundle.putParcelable("tag", tag);
        host.emit(Host.Event.TAG_FOUND, bundle);
        resetState(); // reset error & state variables
        communicate(tag);
        // Both flags are restored only after communicate has emitted its outcome.
        busy = false;
        ready = true;
        AppLog.info(TAG, "onTagDiscovered - done");

        // pause before handling the next tag
        final long delay = 500;
        // The calling thread is blocked for 500 ms after busy is cleared.
        ByteUtils.sleepQuietly(delay);
    }

    /** Whether the scan has been cancelled. */
    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    public enum NfcState {
        NOT_AVAILABLE,
        ENABLED,
        DISABLED,
    }
}
