/*
 * STAND-IN for a lock (a device): not the lock's firmware. It answers NfcV frames by the rules of
 * app.nfc.TagTransport, Status, Command, Files and Storage, computing every reply from the request
 * and its own state: a charge that rises with each status poll, mode, bolt, learned credentials,
 * result and error codes and the HMAC trailer. ShadowNfcV routes a tag's NfcV calls here.
 */
package standin;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.NfcV;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import app.cert.Crypto;
import app.logic.ByteUtils;
import app.logic.PacketBuffer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LockStandIn {
    public static final int INSTALL = 0, ASSIGNED_USE = 1, FREE_USE = 2;
    public static final int BOLT_OPEN = 1, BOLT_CLOSED = 2, BOLT_ERROR = 3;
    private static final byte FUNCTION = 0x01;
    private static final Map<String, LockStandIn> LOCKS = new HashMap<>();

    public int charge = 100;
    public int chargeStep = 15;
    public int mode = ASSIGNED_USE;
    public int bolt = BOLT_CLOSED;
    public boolean jammed;
    public boolean sound = true;
    public boolean present = true;
    /** 1 and 2 send the status layouts of NfcReader.parseStatus, a later one a longer status. */
    public int version = 2;
    public byte designator = 0x56;
    /** Signs with a key of another installation, as a lock in install mode does. */
    public boolean foreignKey;
    /** Result code that the status reports and file commands answer, while it is 0x10 or more. */
    public int failure;
    public String projectId = "PRJ00001";
    public String lockId = "LCK00001";
    public int statusPolls;
    public final Set<String> credentials = new HashSet<>();

    private final byte[] id = Crypto.randomBytes(8);
    private final byte[] factoryKey = Crypto.randomBytes(32);
    private final ByteArrayOutputStream inbox = new ByteArrayOutputStream();
    private byte[] reply;
    private int replyPosition;

    public static LockStandIn forTag(Tag tag) {
        return LOCKS.get(ByteUtils.bytesToHex(tag.getId()));
    }

    /** A tag of this lock, as foreground dispatch hands it over. */
    public Tag tag() {
        LOCKS.put(ByteUtils.bytesToHex(id), this);
        Bundle extras = new Bundle();
        extras.putByte(NfcV.EXTRA_RESP_FLAGS, (byte) 0);
        extras.putByte(NfcV.EXTRA_DSFID, (byte) 0);
        return Tag.createMockTag(id, new int[]{TagTechnology.NFC_V}, new Bundle[]{extras}, 1);
    }

    private byte[] key() {
        return mode == INSTALL || foreignKey ? factoryKey : Crypto.sha256(new byte[]{0x56, FUNCTION});
    }

    /** Answers one NfcV frame [flags, command, IC manufacturer, parameters]. */
    public byte[] transceive(byte[] frame) throws TagLostException {
        if (!present) {
            throw new TagLostException("Tag was lost.");
        }
        switch (frame[1] & 0xFF) {
            case 0xC0:
                inbox.write(frame, 4, frame.length - 4);
                if (frame[3] == 1) {
                    reply = handle(inbox.toByteArray());
                    replyPosition = 0;
                    inbox.reset();
                }
                return new byte[]{0x00};
            case 0xC1:
                if (reply == null) {
                    return new byte[]{0x00, 2};
                }
                int count = Math.min(64, reply.length - replyPosition);
                byte[] chunk = new byte[2 + count];
                System.arraycopy(reply, replyPosition, chunk, 2, count);
                replyPosition += count;
                chunk[1] = (byte) (replyPosition < reply.length ? 1 : 0);
                if (replyPosition == reply.length) {
                    reply = null;
                }
                return chunk;
            case 0xC2:
                inbox.reset();
                reply = null;
                return new byte[]{0x00};
            default:
                return new byte[]{0x01, 0x01};
        }
    }

    private byte[] handle(byte[] request) {
        int command = request.length >= 3 ? request[2] : 0;
        if (request.length < 3 || request[1] != FUNCTION) {
            return fileReply(command, 0x10, new byte[0], new byte[0]);
        }
        if (command == 0x05) {
            return status();
        }
        if (command != 0x03 && command != 0x04) {
            return fileReply(command, 0x10, new byte[0], new byte[0]);
        }
        byte[] body = Arrays.copyOf(request, request.length - 32);
        if (!Crypto.verifyHmacTrailer(key(), request)) {
            return fileReply(command, 0x11, new byte[0], new byte[0]);
        }
        if (failure >= 0x10) {
            return fileReply(command, failure, new byte[0], new byte[0]);
        }
        if (charge < 98) {
            return fileReply(command, 0x14, new byte[0], new byte[0]);
        }
        PacketBuffer pb = PacketBuffer.wrap(body).setPosition(3);
        if (command == 0x04) {
            int files = pb.getByte();
            ByteArrayOutputStream contents = new ByteArrayOutputStream();
            for (int i = 0; i < files; i++) {
                pb.getByte();
                contents.writeBytes(pb.readBytes(pb.getShort()));
            }
            if (files == 0) {
                return fileReply(command, 0x16, new byte[0], new byte[0]);
            }
            if (mode == FREE_USE) {
                return fileReply(command, move(), new byte[0], new byte[0]);
            }
            if (mode != ASSIGNED_USE) {
                return fileReply(command, 0x13, new byte[0], new byte[0]);
            }
            byte[] credential = Arrays.copyOf(Crypto.sha256(contents.toByteArray()), 8);
            if (credentials.remove(ByteUtils.bytesToHex(credential))) {
                return fileReply(command, 0x02, new byte[0], new byte[0]);
            }
            credentials.add(ByteUtils.bytesToHex(credential));
            byte[] lockFile = Arrays.copyOf(lockId.getBytes(StandardCharsets.US_ASCII), 16);
            System.arraycopy(credential, 0, lockFile, 8, 8);
            return fileReply(command, 0x01, projectId.getBytes(StandardCharsets.US_ASCII), lockFile);
        }
        byte[] projectFile = pb.readBytes(pb.getShort());
        byte[] lockFile = pb.readBytes(pb.getShort());
        boolean known = lockFile.length == 16
            && new String(lockFile, 0, 8, StandardCharsets.US_ASCII).equals(lockId)
            && credentials.contains(ByteUtils.bytesToHex(Arrays.copyOfRange(lockFile, 8, 16)));
        if (!known) {
            return fileReply(command, 0x16, new byte[0], new byte[0]);
        }
        return fileReply(command, move(), projectFile, lockFile);
    }

    /** Opens a closed bolt or closes an open one; a jammed bolt ends in the error state. */
    private int move() {
        int code = bolt == BOLT_OPEN ? 0x04 : 0x03;
        bolt = jammed ? BOLT_ERROR : (code == 0x03 ? BOLT_OPEN : BOLT_CLOSED);
        return code;
    }

    private int parameters() {
        return mode | (sound ? 0x80 : 0);
    }

    private byte[] status() {
        int size = version == 1 ? 96 : version == 2 ? 112 : 128;
        PacketBuffer pb = PacketBuffer.allocate(size);
        // The fields after the result code are the same fixed bytes for every lock, and the
        // voltage is computed from the charge, where a real lock measures its own.
        pb.putByte(designator).putByte(version).putByte(0x85).putByte(failure)
            .putBytes(new byte[]{0x10, 0x20, 0x30, 0x40})
            .putBytes(new byte[]{3, 2, 1, 0}).putBytes(new byte[]{1, 0, 0, 0})
            .putBytes("VL-100  ".getBytes(StandardCharsets.US_ASCII))
            .putByte(charge).putShort(2800 + charge * 5).putByte(parameters()).putByte(bolt).putByte(0xA0)
            .skip(2)
            .putBytes(Arrays.copyOf(projectId.getBytes(StandardCharsets.US_ASCII), 8))
            .putBytes(Arrays.copyOf(lockId.getBytes(StandardCharsets.US_ASCII), 8))
            .putBytes(Arrays.copyOf("Door lock".getBytes(StandardCharsets.UTF_8), 16))
            .putBytes(Arrays.copyOf("Front door".getBytes(StandardCharsets.UTF_8), 32));
        if (version >= 2) {
            pb.putInt(credentials.size());
        }
        statusPolls++;
        charge = Math.min(100, charge + chargeStep);
        return sign(pb.getData());
    }

    private byte[] fileReply(int command, int code, byte[] projectFile, byte[] lockFile) {
        PacketBuffer pb = PacketBuffer.allocate(10 + projectFile.length + lockFile.length);
        pb.putByte(designator).putByte(version).putByte(command | 0x80).putByte(code)
            .putByte(parameters()).putByte(bolt)
            .putShort(projectFile.length).putBytes(projectFile)
            .putShort(lockFile.length).putBytes(lockFile);
        return sign(pb.getData());
    }

    private byte[] sign(byte[] body) {
        byte[] signed = Arrays.copyOf(body, body.length + 32);
        System.arraycopy(Crypto.hmacSha256(key(), body), 0, signed, body.length, 32);
        return signed;
    }
}
