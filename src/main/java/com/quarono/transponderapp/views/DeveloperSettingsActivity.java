/*
 * Hosts the developer settings layout and pads its root by the system bar insets, so edge-to-edge
 * content stays clear of the bars.
 */
package com.quarono.transponderapp.views;

import app.logic.IdRes;
import app.logic.LayoutRes;

import android.os.Bundle;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class DeveloperSettingsActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		EdgeToEdge.enable(this);
		setContentView(LayoutRes.activityDeveloperSettings);
		// The listener returns the insets unchanged, so child views can still read them.
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(IdRes.developerSettingsMain), (v, insets) -> {
			Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
			return insets;
		});
	}
}
