/*
 * Drives RfidService the way the platform's NFC service does. Each command goes to the service's
 * binder as a Message whose replyTo is fromService, and every answer is appended to replies. send
 * notes the list size before posting and runs the looper until a reply at that index exists, so
 * calls have to be made one at a time. put and get split and join payloads into chunks, each with
 * a two-byte little-endian countdown index and a little-endian CRC32. lastStatus keeps the status
 * word from the last get that was refused.
 */
package com.quarono.transponderapp;

import static com.quarono.transponderapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.os.IMessenger;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import app.logic.ByteUtils;

import com.quarono.transponderapp.nfc.RfidService;

import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Plays the terminal: talks to RfidService through its binder as the NFC service does, with
 * APDUs framed by the chunk and CRC rules of ApduProcessor.
 */
final class Terminal {
    static final String AID_SHORT = "F561720101";
    static final String AID_LONG = "D276000195F561720101";

    /**
     * The service is created directly. onBind with the HostApduService interface action returns
     * the binder that the messenger below posts to.
     */
    final RfidService service = Robolectric.buildService(RfidService.class).create().get();
    private final Messenger toService = new Messenger(service.onBind(new Intent(HostApduService.SERVICE_INTERFACE)));
    private final List<byte[]> replies = new ArrayList<>();
    /**
     * Appends the KEY_DATA bytes of each message the service sends back; the entry is null if a
     * message carried none.
     */
    private final Messenger fromService = new Messenger(new IMessenger.Stub() {
        @Override
        public void send(Message msg) {
            replies.add(msg.getData().getByteArray(HostApduService.KEY_DATA));
        }
    });

    /**
     * The APDU travels under KEY_DATA, and replyTo tells the service where to send its answer.
     */
    private void post(int what, byte[] apdu) throws RemoteException {
        Message msg = Message.obtain(null, what);
        Bundle data = new Bundle();
        data.putByteArray(HostApduService.KEY_DATA, apdu);
        msg.setData(data);
        msg.replyTo = fromService;
        toService.send(msg);
    }

    byte[] send(byte[] apdu) throws RemoteException {
        int before = replies.size();
        post(HostApduService.MSG_COMMAND_APDU, apdu);
        waitFor(() -> replies.size() > before);
        return replies.get(before);
    }

    /** Ends the field as the NFC service does when the phone leaves the terminal. */
    void deactivate() throws RemoteException {
        post(HostApduService.MSG_DEACTIVATED, null);
    }

    /**
     * Returns the last two bytes as hex, for example "9000". Throws if the reply is shorter than
     * two bytes.
     */
    static String sw(byte[] reply) {
        return ByteUtils.bytesToHex(Arrays.copyOfRange(reply, reply.length - 2, reply.length));
    }

    /**
     * ISO 7816 SELECT by name: class 00, instruction A4, P1 04, P2 00, then the AID length and the
     * AID, with no Le byte.
     */
    byte[] select(String aid) throws RemoteException {
        byte[] id = ByteUtils.hexToBytes(aid);
        ByteArrayOutputStream apdu = new ByteArrayOutputStream();
        apdu.writeBytes(new byte[]{0x00, (byte) 0xA4, 0x04, 0x00, (byte) id.length});
        apdu.writeBytes(id);
        return send(apdu.toByteArray());
    }

    /**
     * Example: a 3-byte payload at index 0 gives a 9-byte body (2 + 3 + 4) and a 14-byte APDU. The
     * CRC covers the index and payload only. Because Lc is one byte, the body must stay at most
     * 255 bytes.
     */
    static byte[] putChunk(int p1, int p2, int index, byte[] payload) {
        ByteBuffer chunk = ByteBuffer.allocate(2 + payload.length + 4).order(ByteOrder.LITTLE_ENDIAN);
        chunk.putShort((short) index).put(payload);
        CRC32 crc = new CRC32();
        crc.update(chunk.array(), 0, 2 + payload.length);
        chunk.putInt((int) crc.getValue());
        ByteArrayOutputStream apdu = new ByteArrayOutputStream();
        apdu.writeBytes(new byte[]{0x00, (byte) 0xDA, (byte) p1, (byte) p2, (byte) chunk.capacity()});
        apdu.writeBytes(chunk.array());
        return apdu.toByteArray();
    }

    /** Sends data in chunks of up to 200 bytes, counting down to 0; returns the last status word. */
    String put(int p1, int p2, byte[] data) throws RemoteException {
        // Example: 450 bytes need (450 + 199) / 200 = 3 chunks of 200, 200 and 50 bytes, with
        // indexes 2, 1 and 0. Empty data still sends one empty chunk with index 0.
        int chunks = Math.max(1, (data.length + 199) / 200);
        String sw = null;
        for (int i = 0; i < chunks; i++) {
            byte[] part = Arrays.copyOfRange(data, i * 200, Math.min(data.length, (i + 1) * 200));
            // Only the first chunk carries the caller's P1 and P2; every later chunk uses P1 0x80
            // and P2 0.
            boolean first = i == 0;
            sw = sw(send(putChunk(first ? p1 : 0x80, first ? p2 : 0, chunks - 1 - i, part)));
        }
        return sw;
    }

    /** Reads data chunk by chunk, checking each chunk's CRC; returns null with the status word in error. */
    byte[] get(int p1, int p2) throws RemoteException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // The first GET DATA request uses the caller's P1 and P2 and Le 70. Every later request
        // asks for the next chunk with P1 0x80.
        byte[] reply = send(new byte[]{0x00, (byte) 0xCA, (byte) p1, (byte) p2, (byte) 70});
        while (true) {
            // A bare two-byte reply is only a status word, so no chunk followed. It is kept in
            // lastStatus for the caller.
            if (reply.length == 2) {
                lastStatus = sw(reply);
                return null;
            }
            // A reply is laid out as a two-byte index, the data, a four-byte CRC and the two-byte
            // status word, so the CRC starts 6 bytes from the end.
            int end = reply.length - 6;
            CRC32 crc = new CRC32();
            crc.update(reply, 0, end);
            // getInt returns a signed value, so it is masked to compare it with the unsigned value
            // from CRC32.getValue.
            assertEquals(crc.getValue(), ByteBuffer.wrap(reply, end, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL);
            assertEquals("9000", sw(reply));
            data.write(reply, 2, end - 2);
            // Both index bytes being zero means index 0, which marks the last chunk of the
            // countdown.
            if (reply[0] == 0 && reply[1] == 0) {
                return data.toByteArray();
            }
            reply = send(new byte[]{0x00, (byte) 0xCA, (byte) 0x80, 0x00, (byte) 70});
        }
    }

    /**
     * Set only by get when a request is refused; a later successful get leaves the old value in
     * place.
     */
    String lastStatus;
}
