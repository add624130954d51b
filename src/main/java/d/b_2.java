package d;

import L0.D_2;
import L0.h_2;
import L0.n_2;

import U0.g_2;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public final class b_2 extends d.a_2 {
	
	public static final a_2 a = new b_2.a_2(null);
	
	@Override
	public Map<String, Boolean> a(int resultCode, Intent intent) {
		// -1 is Activity.RESULT_OK; a cancelled request, missing intent or missing extras all give
		// the same fallback.
		if (resultCode != -1) {
			return D_2.h();
		} else if (intent == null) {
			return D_2.h();
		} else {
			String[] permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
			int[] results = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
			if (results != null && permissions != null) {
				Collection<Boolean> collection = new ArrayList<>(results.length);
				for (int result : results) {
					// 0 is PackageManager.PERMISSION_GRANTED, so results {0, -1} become {true,
					// false}.
					collection.add(result == 0);
				}
				return D_2.l(n_2.E(h_2.m(permissions), collection));
			} else {
				return D_2.h();
			}
		}
	}
	
	public static final class a_2 {
		
		private a_2() {
		}
		
		
		public a_2(g_2 marker) {
			this();
		}
	}
}
