/*
 * Turns a permission request's activity result into a map from permission name to a granted flag.
 * Names from one extra are paired by position with grant results from the other.
 */
package d;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public final class b_2 extends d.a_2 {
	
	/**
	 * Static instance of the nested a_2, built through its marker constructor with null.
	 */
	public static final a_2 a = new b_2.a_2(null);
	
	@Override
	public Map<String, Boolean> a(int resultCode, Intent intent) {
		// A cancelled request, missing intent or missing extras all give the same fallback.
		if (resultCode != Activity.RESULT_OK) {
			return MapsKt.emptyMap();
		} else if (intent == null) {
			return MapsKt.emptyMap();
		} else {
			String[] permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
			int[] results = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
			if (results != null && permissions != null) {
				Collection<Boolean> collection = new ArrayList<>(results.length);
				for (int result : results) {
					// Results {PERMISSION_GRANTED, PERMISSION_DENIED} become {true, false}.
					collection.add(result == PackageManager.PERMISSION_GRANTED);
				}
				// zip stops at the shorter list, so names {A, B} with results {GRANTED} give
				// {A=true} and drop B. For a repeated name, toMap keeps the later value.
				return MapsKt.toMap(CollectionsKt.zip(ArraysKt.asList(permissions), collection));
			} else {
				return MapsKt.emptyMap();
			}
		}
	}
	
	public static final class a_2 {
		
		private a_2() {
		}
		
		
		public a_2(DefaultConstructorMarker marker) {
			this();
		}
	}
}
