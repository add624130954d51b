/*
 * Receives app-internal transponder broadcasts, turns the integer "cause" extra into an EndCause
 * and forwards it to one registered callback. For a device-status cause it also parses the
 * attached byte record. When counter logging is enabled in preferences, it hands a Counter built
 * from that record to the callback. It then logs the decoded fields and shows a toast for the
 * device's activity state. One shared instance exists, and whichever screen last called
 * forListener or setListener receives the events.
 */
package com.quarono.transponderapp.nfc;

import app.data.dao.Counter;
import app.logic.AppLog;
import app.logic.ByteUtils;
import app.logic.PacketBuffer;
import app.logic.StringRes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import java.util.Calendar;

public class RfidBroadcastReceiver extends BroadcastReceiver {
	private RfidReceiverCallback listener;
	/**
	 * Shared across screens so the same object can be registered and unregistered, while each
	 * caller overwrites the listener field.
	 */
	private static RfidBroadcastReceiver instance;

	private RfidBroadcastReceiver() {
	}

	/**
	 * Creates the shared receiver on first use and always replaces its listener, so the latest
	 * caller wins.
	 */
	public static RfidBroadcastReceiver forListener(RfidReceiverCallback listener) {
		if (instance == null) {
			instance = new RfidBroadcastReceiver();
		}
		instance.listener = listener;
		return instance;
	}

	/**
	 * Fields are read back to back from offset 4: chip number at 4 to 15, four skipped bytes,
	 * pcode at 20, product id at 24, a 3-byte version at 28, hardware revision at 31, a 16-byte
	 * tag at 32, the status word at 48, lock at 50, one skipped byte at 54, then three 3-byte
	 * counters at 55, 58 and 61. The record therefore needs 64 bytes.
	 */
	private void handleStatus(byte[] status) {
		PacketBuffer pb = PacketBuffer.wrap(status);
		pb.setPosition(4);
		byte[] chipNo = pb.readBytes(12);
		pb.skip(4);
		long pcode = pb.getUint32(), productId = pb.getUint32();
		int version = pb.getUint24(), hwRevision = pb.getByte();
		String tag = ByteUtils.fromCString(pb.readBytes(16));
		int devicestat = pb.getShort();
		long lock = pb.getUint32();
		pb.getByte();
		int countOpen = pb.getUint24(), countClosed = pb.getUint24();
		int countTamper = pb.getUint24();
		// The status word packs flags by bit: 0-1 activity, 2 battery, 3-4 power, 5-6 position, 7
		// service, 8 tampered, 9 persist, 10 open crash. For example, 0x0105 gives activity 1,
		// battery true, tampered true and every other field zero or false.
		int activity = devicestat & 0x03;
		boolean battery = ((devicestat >> 2) & 0x01) != 0;
		int power = (devicestat >> 3) & 0x03;
		int pos = (devicestat >> 5) & 0x03;
		boolean service = ((devicestat >> 7) & 0x01) != 0;
		boolean tampered = ((devicestat >> 8) & 0x01) != 0;
		boolean persist = ((devicestat >> 9) & 0x01) != 0;
		boolean opencrash = ((devicestat >> 10) & 0x01) != 0;
		// The context comes from the callback, so a listener must be set before a status broadcast
		// arrives.
		Context ctx = listener.getContext();
		if (PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("counterLogs", false)) {
			// Milliseconds since the fixed epoch divided by 1000 give whole seconds, which fit an
			// int for about 68 years.
			int dateInt = (int) ((Calendar.getInstance().getTimeInMillis() - 1483228800000l) / 1000); // 01.01.2017 00:00:00
			listener.onRenneTec(new Counter(ByteUtils.bytesToHex(chipNo), lock, countOpen, countClosed,
				countTamper, devicestat, dateInt, version, productId, pcode, tag));
		}
		Log.i("RfidServiceBroadcast", String.format(
			"Status from device 0x%08X/0x%08X/0x%02X/%s '%s': %d %b %d %d %b %b %b %b counters: %d %d %d",
			pcode, productId, hwRevision, ByteUtils.versionFromInt(version), tag.trim(),
			activity, battery, power, pos, service, tampered, persist, opencrash,
			countOpen, countClosed, countTamper));
		// Activity values 0 to 2 pick a message; 3, the only other two-bit value, leaves msg null
		// and shows no toast.
		CharSequence msg = null;
		switch (activity) {
			case 0:
				msg = ctx.getText(StringRes.deviceActivity0);
				break;
			case 1:
				msg = ctx.getText(StringRes.deviceActivity1);
				break;
			case 2:
				msg = ctx.getText(StringRes.deviceActivity2);
				break;
		}
		if (msg != null) {
			Toast.makeText(ctx.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
		}

	}

	public void setListener(RfidReceiverCallback listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// A missing extra defaults to 0, which maps to CAUSE_UNKNOWN.
			int causeInt = intent.getIntExtra("cause", 0);

			// Lookup is by ordinal, so an integer outside 0 to 10 throws
			// ArrayIndexOutOfBoundsException, which the catch below prints without calling the
			// listener.
			ApduListener.EndCause cause = ApduListener.EndCause.values()[causeInt];
			AppLog.debug("RfidServiceBroadcast", "onReceive " + cause);
			listener.onCause(cause);
			if (cause == ApduListener.EndCause.CAUSE_DEVICE_STATUS) {
				byte[] data = intent.getByteArrayExtra("data");
				handleStatus(data);
			}
		} catch (Exception e) {
			// Any failure, such as a record shorter than 64 bytes or no listener, is printed and
			// dropped, so onReceive itself never throws.
			e.printStackTrace();
		}
	}

	/**
	 * Implemented by the screens that show transponder events; getContext supplies preferences and
	 * toasts for status handling.
	 */
	public interface RfidReceiverCallback {
		void onCause(final ApduListener.EndCause cause);

		Context getContext();

		void onRenneTec(Counter data);
	}
}
