/*
 * Wraps the result code and intent into a new ActivityResult without checking either value.
 */
package d;

import android.content.Intent;

import androidx.activity.result.ActivityResult;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class c_2 extends d.a_2 {
	
	/**
	 * Static nested a_2 instance, built through the marker constructor with null.
	 */
	public static final a_2 a = new c_2.a_2(null);
	
	@Override
	public ActivityResult a(int resultCode, Intent intent) {
		return new ActivityResult(resultCode, intent);
	}
	
	public static final class a_2 {
		private a_2() {
		}
		
		
		public a_2(DefaultConstructorMarker marker) {
			this();
		}
	}
}
