/*
 * Shows an activation page from app assets and, on button press, runs the activation through
 * AppLogic on a background thread while a progress view is visible and the screen is kept on.
 * Success hides the progress and closes the screen, while failure or an exception hides it and
 * shows a toast. Back presses are ignored, and the menu opens the about, terms and privacy screens
 * on top.
 */
package com.quarono.transponderapp.views;

import app.logic.AppLogic;
import app.logic.IdRes;
import app.logic.LayoutRes;
import app.logic.MenuRes;
import app.logic.StringRes;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.quarono.transponderapp.db.TransponderRepository;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ActivateActivity extends AppCompatActivity {

	private void startActivation() {
		// Each click creates its own single-thread executor and starts one activation on it.
		final Executor executor = Executors.newSingleThreadExecutor();
		showRunning();
		executor.execute(() -> activateAsync());
	}

	/**
	 * Runs off the UI thread, so every view change goes back through runOnUiThread.
	 */
	private void activateAsync() {
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			TransponderRepository repo = TransponderRepository.getInstance(getApplication());
			Log.w("Activate", "activateAsync p2");
			// A false result and any exception, including a failed package lookup, both end in
			// showError.
			if (AppLogic.getInstance(repo).activate(getContentResolver(), info.versionName)) {
				runOnUiThread(this::showSuccess);
			} else {
				runOnUiThread(this::showError);
			}
		} catch (Exception e) {
			Log.e("Activate", "Cannot activate", e);
			runOnUiThread(this::showError);
		}
	}

	private void showError() {
		Log.d("Activate", "showError");
		findViewById(IdRes.activateProgress).setVisibility(View.INVISIBLE);
		Toast.makeText(this, StringRes.activationFailed, Toast.LENGTH_LONG).show();
	}

	private void showRunning() {
		Log.d("Activate", "showRun");
		findViewById(IdRes.activateProgress).setVisibility(View.VISIBLE);
		// Keeps the display awake while the activation runs.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private void showSuccess() {
		Log.d("Activate", "showSuccess");
		findViewById(IdRes.activateProgress).setVisibility(View.INVISIBLE);
		// Finishing returns to whatever activity started this one.
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		EdgeToEdge.enable(this);
		setContentView(LayoutRes.activityActivate);
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(IdRes.activateMain), (v, insets) -> {
			Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
			return insets;
		});

		WebView wv = findViewById(IdRes.activateWebView);
		// Loads a page bundled in the app's assets, with its file name taken from a string
		// resource.
		wv.loadUrl("file:///android_asset/" + getString(StringRes.activateFile));
		findViewById(IdRes.activateButton).setOnClickListener(bt -> startActivation());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(MenuRes.activateMenu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (IdRes.menuAbout == item.getItemId()) {
			startActivity(new Intent(this, AboutActivity.class));
		} else if (IdRes.menuUseterms == item.getItemId()) {
			startActivity(new Intent(this, UsetermsActivity.class));
		} else if (IdRes.menuPrivacy == item.getItemId()) {
			startActivity(new Intent(this, PrivacyActivity.class));
		}
		// The superclass result is returned even for the items handled above.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The empty body swallows back presses, so the user cannot back out of this screen.
	 */
	@Override
	public void onBackPressed() {
		// ignore
	}
}
