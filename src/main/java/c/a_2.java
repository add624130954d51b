package c;

import android.content.Intent;

/**
 * A result code with its data intent.
 */
public final class a_2 {
	private final int resultCode;
	private final Intent data;
	
	public a_2(int resultCode, Intent data) {
		this.resultCode = resultCode;
		this.data = data;
	}
}
