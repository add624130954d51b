package d;

import U0.g_2;

import android.content.Intent;

public final class c_2 extends d.a_2 {
	
	public static final a_2 a = new c_2.a_2(null);
	
	@Override
	public c.a_2 a(int resultCode, Intent intent) {
		// Passes the code and intent through unchanged, including a null intent.
		return new c.a_2(resultCode, intent);
	}
	
	public static final class a_2 {
		private a_2() {
		}
		
		
		public a_2(g_2 marker) {
			this();
		}
	}
}
