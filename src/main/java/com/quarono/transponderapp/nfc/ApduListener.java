/*
 * Lists the causes that end or report a transponder exchange and declares a callback taking a
 * cause, message and status bytes.
 */
package com.quarono.transponderapp.nfc;

public interface ApduListener {

	/**
	 * Order matters: the broadcast receiver turns an integer extra into a cause by its position in
	 * values().
	 */
	enum EndCause {
		CAUSE_UNKNOWN,
		CAUSE_COMMUNICATION_ERROR,
		CAUSE_DEVICE_CERT,
		CAUSE_CHIP_NO,
		CAUSE_STILL_ACTIVE,
		CAUSE_DEVICE_DONE,
		CAUSE_DEACTIVATED,
		CAUSE_BEGIN,
		CAUSE_END,
		CAUSE_WRONG_CHIP_NO,
		CAUSE_DEVICE_STATUS,
	}

	void onEvent(EndCause cause, String message, byte[] status);
}
