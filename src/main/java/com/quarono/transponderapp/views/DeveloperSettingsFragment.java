/*
 * Builds the developer preference screen from XML and wires change listeners: four seek bars snap
 * their values to their increment, and switching the log preference off clears the app log. A
 * click on the counter-log reset entry opens a delete confirmation instead of the default
 * handling.
 */
package com.quarono.transponderapp.views;

import app.logic.AppLog;
import app.logic.Dialogs;
import app.logic.StringRes;
import app.logic.XmlRes;

import android.content.Context;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreference;

public class DeveloperSettingsFragment extends PreferenceFragmentCompat {

	private void bindPreferences() {
		SeekBarPreference std = findPreference(getString(StringRes.prefKeyStd));
		// Each listener is attached only when its key exists in the inflated XML, so a missing
		// preference is skipped.
		if (std != null) {
			std.setOnPreferenceChangeListener((i, v) -> applySeekBarStep((Integer) v, std));
		}
		SeekBarPreference fast = findPreference(getString(StringRes.prefKeyFast));
		if (fast != null) {
			fast.setOnPreferenceChangeListener((i, v) -> applySeekBarStep((Integer) v, fast));
		}
		SeekBarPreference max = findPreference(getString(StringRes.prefKeyMax));
		if (max != null) {
			max.setOnPreferenceChangeListener((i, v) -> applySeekBarStep((Integer) v, max));
		}
		SeekBarPreference win = findPreference(getString(StringRes.prefKeyWin));
		if (win != null) {
			win.setOnPreferenceChangeListener((i, v) -> applySeekBarStep((Integer) v, win));
		}
		SwitchPreference logs = findPreference(getString(StringRes.prefKeyLogs));
		if (logs != null) {
			logs.setOnPreferenceChangeListener((i, v) -> {
				// Only a change to false clears the log, and returning true lets the new value be
				// stored either way.
				if (Boolean.TRUE.equals(v) == false) {
					AppLog.clear();
				}
				return true;
			});
		}
	}

	// snaps the value to a multiple of the increment and rejects the raw value
	private static boolean applySeekBarStep(Integer step, SeekBarPreference pr) {
		// For example, increment 5 and raw value 13 give 13/5 = 2.6, which rounds to 3 and is
		// stored as 15; returning false keeps the raw 13 from being saved over it.
		int stepSize = pr.getSeekBarIncrement();
		pr.setValue(Math.round((float)step / stepSize) * stepSize);
		return false;
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(XmlRes.developerPreferences);
		bindPreferences();
	}

	@Override
	public boolean onPreferenceTreeClick(Preference pr) {
		String key = pr.getKey();
		if ("resetCounterLogs".equals(key)) {
			Context ctx = getContext();
			// Without an attached context the click is reported as not handled.
			if (ctx == null) return false;
			Dialogs.showDeleteConfirmNoAction(ctx);
			// Returning true marks the click as consumed, so the default preference handling does
			// not also run.
			return true;
		}
		return super.onPreferenceTreeClick(pr);
	}
}
