/*
 * Shows the app name and installed version, with a suffix on debug builds, and pads the root view
 * by the system bar insets for edge-to-edge drawing. It also turns on a developer preference once
 * the version text has been tapped seven times.
 */
package com.quarono.transponderapp.views;

import app.logic.ByteUtils;
import app.logic.IdRes;
import app.logic.LayoutRes;
import app.logic.StringRes;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.preference.PreferenceManager;

public class AboutActivity extends AppCompatActivity {

	/**
	 * Lives only as long as this activity instance and is never reset, so the seven taps must
	 * happen within one visit.
	 */
	private int tapCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		EdgeToEdge.enable(this);
		setContentView(LayoutRes.activityAbout);
		// With edge-to-edge enabled the content would draw under the status and navigation bars,
		// and padding by their insets keeps it clear.
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(IdRes.aboutMain), (v, insets) -> {
			Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
			return insets;
		});

		TextView txtVer = findViewById(IdRes.aboutVersion);
		// seven taps on the version text unlock the developer settings
		txtVer.setOnClickListener(v -> {
			tapCount++;
			// Equality rather than at-least means only the seventh tap writes the preference and
			// shows the toast, and later taps do nothing.
			if (tapCount == 7) {
				SharedPreferences.Editor p = PreferenceManager.getDefaultSharedPreferences(AboutActivity.this).edit();
				p.putBoolean("developer", true);
				// apply writes asynchronously, so the click handler does not wait on storage.
				p.apply();
				Toast.makeText(AboutActivity.this, StringRes.developerModeEnabled, Toast.LENGTH_LONG).show();
			}
		});

		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			// A debug build shows the version name followed by "-debug"; other builds show it
			// unchanged.
			String dbg = ByteUtils.isDebugBuild() ? "-debug" : "";
			// From API 24 the overload with a mode flag is used, since older releases only offer
			// the single-argument form.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				txtVer.setText(Html.fromHtml(
					"<b>" + getString(StringRes.appName) + "</b><br><small>v" + info.versionName + dbg + "</small>",
					Html.FROM_HTML_MODE_LEGACY));
			} else {
				//noinspection deprecation
				txtVer.setText(Html.fromHtml(
					"<b>" + getString(StringRes.appName) + "</b><br><small>v" + info.versionName + dbg + "</small>"));
			}
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, the text keeps its layout value, yet the tap counter
			// still works.
			Log.e("ABOUT", e.toString());
		}
	}
}
