/*
 * Implements the command side of a card-emulation protocol: each command APDU enters processApdu,
 * is routed by INS in dispatch, and comes back as a reply ending in a two-byte status word.
 * Payloads larger than one frame move through a single Transfer object, which cuts outgoing data
 * into CRC-protected chunks for successive GETs and gathers incoming PUT chunks until the chunk
 * with index 0 triggers dispatchPut. A session runs SELECT, then PUT of the 16-byte project ID,
 * then either the new-project certificate and key steps or the nonce check that sets sessionKey,
 * after which files move AES-CBC encrypted under that key. Counters and per-file flags gathered
 * over the session feed finishSession, which picks the end cause sent to the listener and resets
 * all state.
 */
package com.quarono.transponderapp.nfc;

import app.cert.Crypto;
import app.data.dao.Project;
import app.logic.AppLog;
import app.logic.AppLogic;
import app.logic.ByteUtils;
import app.logic.PacketBuffer;

import android.util.Log;

import java.nio.BufferOverflowException;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.CRC32;

public class ApduProcessor {
    /**
     * Receives every event, both the mid-session CAUSE_STILL_ACTIVE pings and the final end cause.
     */
    private final ApduListener listener;

    /**
     * Stays null until startListening; processApdu answers SW_ERROR without touching state while
     * it is null.
     */
    private AppLogic store;
    private Project project;
    /**
     * Fresh 16 random bytes per project ID; putNonce compares the decrypted value from the other
     * side against it.
     */
    private byte[] nonce;
    /**
     * Held only between putProjectCert and putAppKey, which stores it together with the remote app
     * key.
     */
    private byte[] projectCert;
    /**
     * Non-null only after a successful putNonce; it gates file transfers and deletes.
     */
    private byte[] sessionKey;
    /**
     * Set by fail() and sent with CAUSE_COMMUNICATION_ERROR by checkError just before reset clears
     * it.
     */
    private String lastError;

    /**
     * At most one of these exists at a time; its direction decides whether the next GET or PUT is
     * a continuation or an error.
     */
    private static class Transfer {
        boolean receiving;
        byte p1, p2;
        PacketBuffer buffer;
        /**
         * When sending, the number of chunks not yet sent; when receiving, the index of the last
         * accepted chunk.
         */
        int chunkIndex; // counts down to 0
        private int chunkSize;

        /**
         * Capacity 0x10000 bytes; a PUT chunk that would exceed it fails with a buffer overflow.
         */
        static Transfer createReceiver()
        {
            Transfer tx = new Transfer();
            tx.receiving = true;
            tx.buffer = PacketBuffer.allocate(0x10000);
            tx.chunkIndex = 0;
            return tx;
        }

        static Transfer forData(int chunkSize, byte[] data)
        {
            return forDataRange(chunkSize, data, 0, data.length);
        }

        /**
         * Only the range [offset, offset + count) of data is sent; chunkSize is the payload room
         * left after the counter and CRC.
         */
        static Transfer forDataRange(int chunkSize, byte[] data, int offset, int count)
        {
            AppLog.debug("Processor", "Data.getTx " + chunkSize + " " + ByteUtils.bytesToHex(data) + " " + offset + " " + count);
            Transfer tx = new Transfer();
            tx.receiving = false;
            tx.chunkSize = chunkSize;
            tx.buffer = PacketBuffer.wrapRange(data, offset, offset + count);
            // Ceiling division, e.g. 25 bytes with chunkSize 10 gives (25 + 9) / 10 = 3 chunks,
            // sent with counters 2, 1, 0 and payloads 10, 10, 5; empty data gives 0 and one empty
            // chunk with counter 0.
            tx.chunkIndex = (count + chunkSize - 1) / chunkSize;
            return tx;
        }

        /**
         * Layout is a 2-byte counter, the payload, 4 zero bytes left for the CRC and tail extra
         * bytes; the caller fills in the CRC and tail.
         */
        byte[] nextChunk(int tail)
        {
            int payloadSize = Math.min(chunkSize, buffer.remaining());
            byte[] reply = new byte[payloadSize + 2 + 4 + tail];
            // The guard keeps the counter at 0 for zero-length data instead of going negative.
            if (chunkIndex > 0) {
                --chunkIndex;
            }

            // 2: chunk counter, low byte goes first
            writeShort(chunkIndex, reply, 0);
            // Payload
            buffer.getBytesRange(reply, 2, payloadSize);
            return reply;
        }
    }

    /**
     * Null between transfers; buildChunk clears it after the chunk with counter 0, processPutChunk
     * after dispatching the final chunk.
     */
    private Transfer transfer;
    /**
     * Zero means no activity since the last finishSession, which keeps checkTimeout from firing
     * again.
     */
    private long lastActivityTime;
    private boolean commTimeoutEnabled;

    /**
     * Set only by putLockStatus; reset() leaves it as it is.
     */
    private boolean deviceLocked;
    /**
     * Count successful file sends and saves; finishSession and the isCommError/isDeviceDone
     * heuristics read them.
     */
    private int filesSent;
    private int filesReceived;
    private boolean hasProjectId;
    private boolean hasNonce;

    /**
     * The comparison in processSelect starts at P1, so both IDs are stored with the P1, P2 and Lc
     * bytes in front, e.g. aidShort begins 04 00 05 for P1=04, P2=00 and a 5-byte ID.
     */
    private static final byte[] aidShort = { 0x04, 0x00, 0x05, (byte) 0xF5, (byte) 0x61, 0x72, 0x01, 0x01 };
    // Registered application ID
    private static final byte[] aidLong = ByteUtils.hexToBytes("04000AD276000195F561720101");

    /**
     * Only a reply equal to SW_ERROR makes checkError end the session; SW_NOT_READY, SW_CRC_ERROR
     * and SW_FILE_NOT_FOUND leave all state in place.
     */
    private static final byte[] SW_OK = new byte[]{(byte)0x90, 0x00};
    private static final byte[] SW_CHUNK_ACCEPTED = new byte[]{(byte)0x90, 0x01};
    private static final byte[] SW_PROJECT_ACTIVE = new byte[]{(byte)0x90, 0x02};
    private static final byte[] SW_PROJECT_INACTIVE = new byte[]{(byte)0x90, 0x03};
    private static final byte[] SW_SELECTED = new byte[]{(byte)0x90, 0x01};
    public static final byte[] SW_ERROR = new byte[]{0x60, 0x00};
    private static final byte[] SW_CRC_ERROR = new byte[]{0x60, 0x01};
    private static final byte[] SW_NOT_READY = new byte[]{0x60, 0x02};
    private static final byte[] SW_FILE_NOT_FOUND = new byte[]{0x60, 0x03}; // empty slot

    /**
     * Indexed by file number 0..5; higher file numbers are served but not recorded.
     */
    boolean[] fileRequestedFlags;
    boolean[] fileReceivedFlags;

    public ApduProcessor(ApduListener listener)
    {
        commTimeoutEnabled = true;
        lastActivityTime = 0;
        this.listener = listener;
        fileRequestedFlags = new boolean[6];
        fileReceivedFlags = new boolean[6];
    }

    /**
     * Exactly 16 bytes are required; the reply tells the reader which path follows:
     * SW_PROJECT_ACTIVE for a new project, SW_PROJECT_INACTIVE otherwise.
     */
    private byte[] putProjectId(byte p2, PacketBuffer rx)
    {
        AppLog.debug("Processor", "processPutProjectId " + rx.getLimit() + " " + ByteUtils.bufferToHex(rx));
        if (p2 != 0)
            return fail("PUT: unexpected P2");

        if (rx.getLimit() != 16) {
            return fail("processPutProjectId: unexpected data length " + rx.getLimit());
        }

        rx.setPosition(0);
        byte[] projectId = rx.readBytes(16);

        // Drops any earlier project, key and certificate so a repeated project ID starts a clean
        // handshake.
        clearSession();
        project = store.getProject(projectId);

        // A new nonce on each call means a GET nonce must follow the latest project ID PUT.
        nonce = Crypto.randomBytes(16);
        AppLog.debug("Processor", "Project: " + project + ", nonceA=" + ByteUtils.bytesToHex(nonce));
        hasProjectId = true;
        listener.onEvent(ApduListener.EndCause.CAUSE_STILL_ACTIVE, null, null);
        return project.isNew()
                ? SW_PROJECT_ACTIVE
                : SW_PROJECT_INACTIVE;
    }

    /**
     * Accepts only P1=04, P2=00 with an Lc that matches the bytes actually present.
     */
    private byte[] processSelect(byte[] frame)
    {
        if (frame.length < 5) {
            return fail("PUT: command too small");
        }

        if (frame[2] != 0x04 || frame[3] != 0x00) {
            return fail("SELECT: unknown P1-P2");
        }

        // E.g. a 13-byte frame must carry Lc = 8.
        if (toUnsigned(frame[4]) != frame.length - 5) {
            return fail("SELECT: wrong LC");
        }

        clearSession();

        // Copies from P1 to the end to match the stored ID arrays, which include P1, P2 and Lc.
        byte[] aid = Arrays.copyOfRange(frame, 2, frame.length);
        if (Arrays.equals(aid, aidShort)) {
            AppLog.debug("Processor", "State to 'Selected'");
            listener.onEvent(ApduListener.EndCause.CAUSE_BEGIN, null, null);
        } else
        if (Arrays.equals(aid, aidLong)) {
            AppLog.debug("Processor", "State to 'Selected' (registered)");
            listener.onEvent(ApduListener.EndCause.CAUSE_BEGIN, null, null);
        } else {
            return fail("SELECT: unknown ID");
        }

        return SW_SELECTED;
    }

    /**
     * Ends the whole session: unlike clearSession it also zeroes the counters and per-file flags
     * used by finishSession.
     */
    private void reset()
    {
        AppLog.info("Processor", "Reset");

        hasProjectId = false;
        hasNonce = false;
        filesReceived = 0;
        filesSent = 0;
        Arrays.fill(fileRequestedFlags, false);
        Arrays.fill(fileReceivedFlags, false);

        clearSession();
    }

    /**
     * Clears only the handshake state; counters and file flags survive, so SELECT or a new project
     * ID keeps the session statistics.
     */
    private void clearSession()
    {
        project = null;
        nonce = null;
        projectCert = null;
        sessionKey = null;
        transfer = null;
        lastError = null;
    }

    /**
     * Returning SW_ERROR means checkError will report msg and reset the session after the reply is
     * built.
     */
    private byte[] fail(String msg)
    {
        setError(msg);
        return SW_ERROR;
    }

    private void setError(String msg)
    {
        lastError = msg;
        AppLog.info("Processor", msg);
    }

    // Makes guess on whether the failed completed was communication error
    private boolean isCommError()
    {
        // Matches exactly the pattern where only files 0 and 2 were requested, two were sent and
        // none received.
        boolean bare = Arrays.equals(fileRequestedFlags, new boolean[]{true, false, true, false, false, false})
                && filesSent == 2
                && filesReceived == 0;
        // With nothing received, an unlocked device counts as a communication error; a locked one
        // does only in the pattern above.
        return filesReceived == 0 && (!deviceLocked || bare);
    }

    // Makes guess on whether device communication was finished
    private boolean isDeviceDone()
    {
        // Matches exactly the pattern where only file 0 was requested, two files were sent and
        // none received.
        boolean bare = Arrays.equals(fileRequestedFlags, new boolean[]{true, false, false, false, false, false})
                && filesSent == 2
                && filesReceived == 0;
        // Any received file is enough to call the device done.
        return filesReceived > 0 || bare;
    }

    /**
     * Little-endian, e.g. 0x0102 is written as 02 01.
     */
    private static void writeShort(int s, byte[] array, int offset)
    {
        array[offset + 1] = (byte) ((s >> 8) & 0xFF);
        array[offset] = (byte) (s & 0xFF);
    }

    /**
     * Little-endian low 32 bits; used to place the CRC32 value into a chunk.
     */
    private static void writeInt(long v, byte[] array, int offset)
    {
        array[offset + 3] = (byte) ((v >> 24) & 0xFF);
        array[offset + 2] = (byte) ((v >> 16) & 0xFF);
        array[offset + 1] = (byte) ((v >> 8) & 0xFF);
        array[offset] = (byte) (v & 0xFF);
    }

    /**
     * Little-endian inverse of writeShort, e.g. bytes 02 01 read as 0x0102.
     */
    private static int readShort(byte[] array, int offset)
    {
        return (array[offset] & 0xFF)
                | ((array[offset + 1] & 0xFF) << 8);
    }

    private static int toUnsigned(byte value)
    {
        return value & 0xFF;
    }

    /**
     * Compares content, so any reply equal to 60 00 ends the session, whichever path produced it.
     */
    private void checkError(byte[] reply)
    {
        if (reply == null || !Arrays.equals(reply, SW_ERROR)) {
            return;
        }
        listener.onEvent(ApduListener.EndCause.CAUSE_COMMUNICATION_ERROR, lastError, null);
        reset();
    }

    /**
     * Every GET reply is built here, whether first or continuation, so the chunk format is defined
     * in one place.
     */
    private byte[] buildChunk()
    {
        // tail 2 leaves room for the status word after the CRC.
        byte[] chunk = transfer.nextChunk(2);
        CRC32 crc = new CRC32();
        // Exclude previous CRC and SW
        crc.update(chunk, 0, chunk.length - 6);
        // The CRC covers the counter and payload only; the last 6 bytes are the CRC slot and
        // status word.
        AppLog.debug("Processor", "CRC: send chunk " + ByteUtils.bytesToHex(chunk) +  " " + (chunk.length - 6) + " " + crc.getValue());
        // Append CRC
        writeInt(crc.getValue(), chunk, chunk.length - 6);
        // Append SW
        chunk[chunk.length - 2] = (byte) 0x90;
        chunk[chunk.length - 1] = (byte) 0x00;
        AppLog.info("Processor", "GET: send chunk " + transfer.chunkIndex);
        // Clearing here lets the next GET start a new transfer instead of being read as a
        // continuation.
        if (transfer.chunkIndex == 0) {
            // Last chunk
            transfer = null;
        }
        listener.onEvent(ApduListener.EndCause.CAUSE_STILL_ACTIVE, null, null);
        return chunk;
    }

    private byte[] dispatch(byte[] frame)
    {
        // Stamped before validation, so even rejected commands delay the timeout.
        lastActivityTime = System.currentTimeMillis();

        if (frame.length < 4) {
            return fail("Message too small");
        }

        byte cla = frame[0];
        if (cla != 0) {
            return fail("Unknown CLA");
        }

        byte ins = frame[1];

        switch (ins) {
        case (byte) 0xA4: // SELECT
            return processSelect(frame);
        case (byte) 0xDA: // PUT
            return processPutChunk(frame);
        case (byte) 0xCA: // GET
            return processGet(frame);
        case (byte) 0xC4: // DELETE APP
            return deleteApp(frame);
        case (byte) 0xE4: // DELETE FILE
            return deleteFile(frame);
        default:
            return fail("Unknown command");
        }
    }

    // Deletes the current project
    private byte[] deleteApp(byte[] frame)
    {
        // Needs P1=0D, P2=00 and a completed nonce check.
        if (frame[2] != 0x0D || frame[3] != 0) {
            return fail("DELETE_APP: unknown P1-P2");
        }
        // SW_NOT_READY does not reset the session, so a delete sent too early can be retried
        // later.
        if (project == null || sessionKey == null) {
            return SW_NOT_READY;
        }
        store.deleteProject(project);
        return SW_OK;
    }

    // Deletes a file of the current project
    private byte[] deleteFile(byte[] frame)
    {
        // P2 is not checked here because it carries the file number.
        if (frame[2] != 0x0C) {
            return fail("DELETE_FILE: unknown P1-P2");
        }
        if (project == null || sessionKey == null) {
            return SW_NOT_READY;
        }
        // The file number comes from P2.
        int fileId = frame[3];
        store.deleteFile(project, (byte) fileId);
        return SW_OK;
    }

    /**
     * The command is exactly CLA INS P1 P2 Le; a first GET starts a transfer, later GETs with
     * P1=80, P2=00 fetch the next chunk.
     */
    private byte[] processGet(byte[] frame)
    {
        if (frame.length != 5) {
            return fail("GET: wrong command size");
        }

        byte p1 = frame[2];
        byte p2 = frame[3];
        int le = toUnsigned(frame[4]);
        // Le counts the 2-byte counter, payload and 4-byte CRC, so the payload size is Le - 6;
        // e.g. Le 32 gives 26 payload bytes; Le 6 or below leaves no room.
        if (le <= 6) {
            return fail("GET: LE is too small");
        }

        if (transfer == null) {
            // Handlers return null once they have set transfer, and buildChunk then sends the
            // first chunk; a non-null reply is an error or not-ready status.
            byte[] reply = dispatchGet(p1, p2, le - 6);
            return reply != null
                    ? reply
                    : buildChunk();
        }

        // Continue GET request
        if (transfer.receiving) {
            // A GET arriving in the middle of an incoming PUT transfer is refused.
            return fail("GET is unexpected");
        }

        // Continuation GETs must use P1=80, P2=00 regardless of what started the transfer.
        if (p1 != (byte) 0x80 || p2 != 0) {
            return fail("GET: wrong P1/P2");
        }
        return buildChunk();
    }

    /**
     * Available for a new project, or for an existing one after the nonce check; sends the
     * project's private key.
     */
    private byte[] getProjectInfo(byte p2, int mtu)
    {
        if (p2 != 0) {
            return fail("GET: unexpected P2");
        }
        if (project == null || (!project.isNew() && sessionKey == null)) {
            return SW_NOT_READY;
        }
        // Called before reading the key so that the project has one to send.
        store.createProjectKey(project);
        transfer = Transfer.forData(mtu, project.getPrivateKey());
        return null;
    }

    /**
     * Only a loaded project is required; sends the public key.
     */
    private byte[] getProjectKeys(byte p2, int mtu)
    {
        if (p2 != 0) {
            return fail("GET: unexpected P2");
        }
        if (project == null) {
            return SW_NOT_READY;
        }
        store.createProjectKey(project);
        transfer = Transfer.forData(mtu, project.getPublicKey());
        return null;
    }

    /**
     * The file number is the GET's P2, passed in by dispatchGet as p1.
     */
    private byte[] getFile(byte p1, int mtu)
    {
        if (sessionKey == null) {
            return SW_NOT_READY;
        }

        // The request is recorded in fileRequestedFlags even when the slot turns out empty.
        byte[] plaintext = store.getFile(project, p1);
        if (toUnsigned(p1) < fileRequestedFlags.length) {
            fileRequestedFlags[p1] = true;
        }

        if (plaintext == null) {
            return SW_FILE_NOT_FOUND;
        }

        ++filesSent;
        AppLog.debug("Processor", "File " + p1 + " sent (" + filesSent + ")");

        // Payload layout is a 16-byte IV, the plaintext length as a 4-byte int, then the
        // ciphertext, the same layout putFile reads.
        byte[] iv = Crypto.randomBytes(16);
        // Padding
        int paddedSize = ((plaintext.length + 15) / 16) * 16;
        // Zero-padded up to a multiple of 16, e.g. a 17-byte file becomes 32 bytes; the stored
        // length lets the receiver cut the padding off.
        byte[] buffer = new byte[paddedSize];
        System.arraycopy(plaintext, 0, buffer, 0, plaintext.length);
        // Enc
        byte[] ciphertext = Crypto.aesCbcEncrypt(sessionKey, iv, buffer);
        PacketBuffer tx = PacketBuffer.allocate(iv.length + 4 + ciphertext.length);
        tx.setPosition(0).putBytes(iv).putInt(plaintext.length).putBytes(ciphertext);

        // The MTU passed in already excludes counter and CRC, so each chunk fits the reader's Le.
        transfer = Transfer.forData(mtu, tx.getData());
        return null;
    }

    /**
     * Routes on P1 of the first GET; each handler either sets transfer and returns null, or
     * returns a status word.
     */
    private byte[] dispatchGet(byte p1, byte p2, int mtu)
    {
        switch (p1) {
        case 8:
            return getNonce(p2, mtu);
        case 5:
            return getProjectInfo(p2, mtu);
        case 4:
            return getProjectKeys(p2, mtu);
        case 11:
            return getFile(p2, mtu);
        case 2:
            return getDeviceInfo(p2, mtu);
        default:
            return fail("GET: unexpected P1");
        }
    }

    /**
     * Sends the nonce created by the last project ID PUT; the project check also ensures the nonce
     * exists.
     */
    private byte[] getNonce(byte p2, int mtu)
    {
        if (p2 != 0) {
            return fail("GET: unexpected P2");
        }
        if (project == null) {
            return SW_NOT_READY;
        }
        AppLog.debug("Processor", "processGetNonce " + ByteUtils.bytesToHex(nonce));
        transfer = Transfer.forData(mtu, nonce);
        return null;
    }

    /**
     * Needs no project or key; can be requested right after SELECT.
     */
    private byte[] getDeviceInfo(byte p2, int mtu)
    {
        if (p2 != 0) {
            return fail("GET: unexpected P2");
        }
        transfer = Transfer.forData(mtu, store.getAppKey());
        return null;
    }

    /**
     * Frame layout is CLA INS P1 P2 Lc, a 2-byte little-endian chunk index, the payload and a
     * 4-byte CRC; indices count down so the chunk with index 0 is last.
     */
    private byte[] processPutChunk(byte[] frame)
    {
        // 11 bytes is the header plus counter plus CRC, so a chunk may carry no payload.
        if (frame.length < 4 + 1 + 2 + 4) {
            return fail("PUT: command too small");
        }
        // Lc must equal everything after the header, e.g. a 20-byte frame needs Lc = 15.
        if (toUnsigned(frame[4]) != frame.length - 5) {
            return fail("PUT: wrong LC");
        }

        byte p1 = frame[2];
        byte p2 = frame[3];
        // The first chunk may carry any index; it sets how many more are expected, e.g. 2 means
        // chunks 1 and 0 follow.
        int chunkIndex = readShort(frame, 5);

        if (transfer != null) {
            if (!transfer.receiving) {
                return fail("PUT is unexpected");
            }
            // An out-of-order index fails with SW_ERROR, which resets the whole session.
            if (chunkIndex != transfer.chunkIndex - 1) {
                return fail(String.format(Locale.US, "PUT: unexpected chunk %d, expected %d", chunkIndex, transfer.chunkIndex - 1));
            }
        }

        // Checksum
        CRC32 crc = new CRC32();
        // Verify CRC including chunk index; a valid frame yields the CRC-32 residue
        crc.update(frame, 5, frame.length - 5);
        // A CRC mismatch returns SW_CRC_ERROR without changing transfer, so the reader can resend
        // the same chunk and the session survives.
        if (crc.getValue() != 0x2144DF1CL) {
            AppLog.debug("Processor", "PUT: incorrect CRC");
            return SW_CRC_ERROR;
        }

        // Only the first chunk's P1/P2 choose the target; they are kept on the receiver for
        // dispatchPut.
        if (transfer == null) {
            transfer = Transfer.createReceiver();
            transfer.p1 = p1;
            transfer.p2 = p2;
        } else {
            // Continuation chunks must use P1=80, P2=00 like continuation GETs.
            if (p1 != (byte) 0x80 || p2 != 0) {
                return fail("PUT: wrong P1/P2");
            }
        }
        // Recorded only after all checks, so the next chunk is checked against the last accepted
        // one.
        transfer.chunkIndex = chunkIndex;
        // Strips the 5-byte header, 2-byte counter and 4-byte CRC, e.g. a 27-byte frame holds 16
        // payload bytes.
        int payloadSize = frame.length - 5 - 6;
        try {
            transfer.buffer.putBytesRange(frame, 5 + 2, payloadSize);
        } catch(BufferOverflowException ex) {
            return fail("PUT: buffer overflow");
        }

        // Flip makes the limit the total received length, which every PUT handler checks as
        // rx.getLimit().
        if (chunkIndex == 0) {
            transfer.buffer.flip();
            byte[] reply = dispatchPut(transfer.p1, transfer.p2, transfer.buffer);
            // Cleared whether the handler succeeded or not, so the next PUT starts a new transfer.
            transfer = null;
            return reply;
        } else {
            AppLog.debug("Processor", String.format("PUT: got %d bytes in chunk %d", payloadSize, chunkIndex));
            return SW_CHUNK_ACCEPTED;
        }
    }

    /**
     * Commits a new project: needs the certificate from an earlier PUT and a project flagged as
     * new.
     */
    private byte[] putAppKey(byte p2, PacketBuffer rx)
    {
        AppLog.debug("Processor", "processPutAppKey " + rx.getLimit() + " " + ByteUtils.bufferToHex(rx));
        if (p2 != 0) {
            return fail("PUT: unexpected P2");
        }
        if (rx.getLimit() != 16) {
            return fail("processPutAppKey: unexpected data length " + rx.getLimit());
        }
        // Order matters: the certificate PUT must come before this key PUT.
        if (projectCert == null || project == null || !project.isNew()) {
            return SW_NOT_READY;
        }
        rx.setPosition(0);
        byte[] remoteAppKey = rx.readBytes(16);
        // Commit
        store.updateProjectKey(project, projectCert, remoteAppKey);
        // Nothing is stored before this point, so every earlier failure leaves the project
        // unchanged.
        return SW_OK;
    }

    /**
     * The file number is the first chunk's P2, passed in as p1; decryption uses the key from
     * putNonce.
     */
    private byte[] putFile(byte p1, PacketBuffer rx)
    {
        AppLog.debug("Processor", "processPutFile " + rx.getLimit() + " " + ByteUtils.bufferToHex(rx));
        if (sessionKey == null) {
            return SW_NOT_READY;
        }

        // 16 bytes of IV plus a 4-byte length plus a ciphertext that is a multiple of 16, e.g. a
        // 5-byte file arrives as 16 + 4 + 16 = 36 bytes.
        if (rx.getLimit() < 20 || ((rx.getLimit() - 4) % 16) != 0) {
            return fail("PUT: wrong data length");
        }

        rx.setPosition(0);
        byte[] iv = rx.readBytes(16);
        // The real file size, used to cut off the zero padding after decryption.
        long size = rx.getUint32();
        byte[] encrypted = rx.readBytes(rx.getLimit() - 16 - 4);
        byte[] padded = Crypto.aesCbcDecrypt(sessionKey, iv, encrypted);
        // A size larger than the decrypted data makes copyOf pad with zeros.
        byte[] file = Arrays.copyOf(padded, (int) size);

        // Commit
        store.saveFile(project, p1, file);
        // Flags are set only after the save, so a failing save leaves the file unmarked.
        if (toUnsigned(p1) < fileReceivedFlags.length) {
            fileReceivedFlags[p1] = true;
        }

        ++filesReceived;
        AppLog.debug("Processor", "File " + p1 + " received (" + filesReceived + ")");
        listener.onEvent(ApduListener.EndCause.CAUSE_STILL_ACTIVE, null, null);
        return SW_OK;
    }

    /**
     * Routes on the first chunk's P1; an unknown P1 fails with SW_ERROR and ends the session.
     */
    private byte[] dispatchPut(byte p1, byte p2, PacketBuffer rx)
    {
        AppLog.debug("Processor", String.format("processFrame 0x%02X%02X %d %s", p1, p2, rx.getLimit(), ByteUtils.bufferToHex(rx)));

        switch(p1) {
        case 3:
            return putProjectId(p2, rx);
        case 9:
            return putNonce(p2, rx);
        case 10:
            return putFile(p2, rx);
        case 7:
            return putAppKey(p2, rx);
        case 6:
            return putProjectCert(p2, rx);
        case 15:
            return putLockStatus(p2, rx);
        }

        return fail("PUT: unexpected P1");
    }

    /**
     * Needs no project or key; the 64-byte record is decoded for the log and forwarded unchanged
     * to the listener.
     */
    private byte[] putLockStatus(byte p2, PacketBuffer rx)
    {
        AppLog.debug("Processor", "processPutLockStatus " + rx.getLimit() + " " + ByteUtils.bufferToHex(rx));
        if (p2 != 0) {
            return fail("PUT: unexpected P2");
        }
        if (rx.getLimit() != 64) {
            return fail("processPutLockStatus: unexpected data length " + rx.getLimit());
        }
        // The status word sits after 32 + 16 = 48 bytes of the record.
        PacketBuffer buffer = PacketBuffer.wrap(rx.getData());
        // skip to the status flags
        buffer.skip(32 + 16);
        // parse flags
        int status = buffer.getShort();
        // Bit fields: bits 0-1 unnamed, bit 2 secured, bits 3-4 lock status, bits 5-6 alarm, bits
        // 7-10 event flags; e.g. status 0x000C gives secured true and lock status 1.
        boolean secured = ((status >> 2) & 1) != 0;
        int lockStatus = (status >> 3) & 3;
        int alarm = (status >> 5) & 3;
        boolean event = ((status >> 7) & 1) != 0;
        boolean eventAuth = ((status >> 8) & 1) != 0;
        boolean eventAlarm = ((status >> 9) & 1) != 0;
        boolean eventAttack = ((status >> 10) & 1) != 0;
        Log.i("Processor", String.format("status %d %b %d %d %b %b %b %b",
                status & 3, secured, lockStatus, alarm, event, eventAuth, eventAlarm, eventAttack));
        // Only lock status 1 counts as locked; isCommError reads this flag when finishSession
        // runs.
        deviceLocked = lockStatus == 1;
        // return OK and transfer the data to the application
        listener.onEvent(ApduListener.EndCause.CAUSE_DEVICE_STATUS, null, Arrays.copyOfRange(rx.getData(), 0, rx.getLimit()));
        // The copy up to the limit hands the listener only the 64 record bytes, not the rest of
        // the 0x10000 buffer.
        return SW_OK;
    }

    /**
     * Second half of the existing-project handshake: 16 bytes proving knowledge of the nonce, then
     * 16 bytes used to derive the session key.
     */
    private byte[] putNonce(byte p2, PacketBuffer rx)
    {
        AppLog.debug("Processor", "processPutNonce " + rx.getLimit() + " " + ByteUtils.bufferToHex(rx));
        if (p2 != 0) {
            return fail("PUT: unexpected P2");
        }
        if (rx.getLimit() != 32) {
            return fail("processPutNonce: unexpected data length " + rx.getLimit());
        }

        // Because sessionKey must still be null, a second nonce PUT in the same project session is
        // refused.
        if (sessionKey != null || project == null || project.isNew()) {
            // Nonce is allowed only if not requested yet
            return SW_NOT_READY;
        }

        rx.setPosition(0);
        byte[] encrypted = rx.readBytes(16);

        // The reader encrypts the nonce under the project signature; decrypting it here must give
        // back the nonce this side created.
        byte[] reference = Crypto.aesEcbDecrypt(project.getSignature(), encrypted);
        AppLog.debug("Processor", "processPutNonce dec " + ByteUtils.bytesToHex(encrypted));
        // A constant-time comparison; on a mismatch no key is set and fail() ends the session.
        if (!Crypto.constantTimeEquals(nonce, reference)) {
            return fail("PUT: nonce-a mismatch: " + ByteUtils.bytesToHex(nonce) + " - " + ByteUtils.bytesToHex(reference));
        }
        // Commit
        sessionKey = store.getProjectKey(project, rx.readBytes(16));
        AppLog.debug("Processor", "sessionKey set");
        // The key is derived by store.getProjectKey from the second 16 bytes, which the read
        // position now points at.
        hasNonce = true;
        listener.onEvent(ApduListener.EndCause.CAUSE_STILL_ACTIVE, null, null);
        return SW_OK;
    }

    /**
     * Requires exactly 348 bytes and a new project; the certificate is only held until putAppKey
     * stores it.
     */
    private byte[] putProjectCert(byte p2, PacketBuffer rx)
    {
        AppLog.debug("Processor", "processPutProjectCert " + rx.getLimit() + " " + ByteUtils.bufferToHex(rx));
        if (p2 != 0) {
            return fail("PUT: unexpected P2");
        }
        if (rx.getLimit() != 348) {
            return fail("processPutProjectCert: unexpected data length " + rx.getLimit());
        }
        if (project == null || !project.isNew()) {
            return SW_NOT_READY;
        }
        rx.setPosition(0);
        byte[] cert = rx.readBytes(348);
        // Commit
        projectCert = cert;
        return SW_OK;
    }

    /**
     * When disabled, checkTimeout never ends a session; the value is read from preferences in the
     * service.
     */
    public void setCommTimeout(boolean enabled)
    {
        Log.i("Processor", "Set communication timeout: " + enabled);
        commTimeoutEnabled = enabled;
    }

    /**
     * Until this is called processApdu rejects every command; the service calls it lazily on the
     * first command.
     */
    public void startListening(AppLogic logic)
    {
        Log.d("Processor", "startListening");
        store = logic;
    }

    public boolean isListening()
    {
        return store != null;
    }

    /**
     * Picks the end cause from the session statistics, reports it, then resets; called on
     * deactivation and on timeout.
     */
    public void finishSession()
    {
        AppLog.info("Processor", String.format("projId: %b, nonce: %b, fSent: %d, fReceived: %d", hasProjectId, hasNonce, filesSent, filesReceived));
        AppLog.info("Processor", "asked:    " + Arrays.toString(fileRequestedFlags));
        AppLog.info("Processor", "received: " + Arrays.toString(fileReceivedFlags));

        ApduListener.EndCause cause = ApduListener.EndCause.CAUSE_DEACTIVATED;
        // Without both the project ID and a passed nonce check, the cause stays CAUSE_DEACTIVATED.
        if (hasProjectId && hasNonce) {
            // Checked first: file 4 requested and more than two files received, e.g. 3 saves,
            // counts as a normal end.
            if (fileRequestedFlags[4] && filesReceived > 2) {
                cause = ApduListener.EndCause.CAUSE_END;
            } else if (isDeviceDone()) {
                cause = ApduListener.EndCause.CAUSE_DEVICE_DONE;
            } else if (isCommError()) {
                cause = ApduListener.EndCause.CAUSE_COMMUNICATION_ERROR;
            }
        }
        listener.onEvent(cause, null, null);
        reset();
        // Zero stops checkTimeout from firing again until the next command.
        lastActivityTime = 0;
    }

    public void checkTimeout()
    {
        // Fires after 10 000 ms without a command, e.g. last command at t=5 000 and a check at
        // t=15 000.
        if (commTimeoutEnabled && lastActivityTime > 0 && (System.currentTimeMillis() - lastActivityTime) >= 10_000) {
            AppLog.info("Processor", "Communication timeout " + (System.currentTimeMillis() - lastActivityTime));
            finishSession();
        }
    }

    public byte[] processApdu(byte[] commandApdu)
    {
        AppLog.info("Processor", "Command " + ByteUtils.bytesToHex(commandApdu));
        // Returns before dispatch, so lastActivityTime is not stamped and no timeout follows.
        if (store == null) {
            Log.w("Processor", "Not listening, abort");
            return SW_ERROR;
        }

        byte[] reply = dispatch(commandApdu);
        // Runs after the reply is built, so an error reply is still returned to the reader while
        // the session is reset.
        checkError(reply);
        AppLog.info("Processor", "Reply " + ByteUtils.bytesToHex(reply));
        return reply;
    }
}
