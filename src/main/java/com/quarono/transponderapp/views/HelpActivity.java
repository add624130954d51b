/*
 * Shows a help page bundled in the app's assets in a web view, padding the root by the system bar
 * insets for edge-to-edge drawing.
 */
package com.quarono.transponderapp.views;

import app.logic.IdRes;
import app.logic.LayoutRes;
import app.logic.StringRes;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class HelpActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		EdgeToEdge.enable(this);
		setContentView(LayoutRes.activityHelp);
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(IdRes.helpMain), (v, insets) -> {
			Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
			return insets;
		});

		WebView wv = findViewById(IdRes.helpWebView);
		// The asset file name comes from a string resource, so localized resources can name a
		// different page.
		wv.loadUrl("file:///android_asset/" + getString(StringRes.helpFile));
	}
}
