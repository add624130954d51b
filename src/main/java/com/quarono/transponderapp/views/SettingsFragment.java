/*
 * Builds the preference screen from R.xml.preferences and watches the background_mode switch;
 * turning it on shows an info dialog, and the listener always returns true, so the change is
 * saved.
 */
package com.quarono.transponderapp.views;

import app.logic.Dialogs;
import app.logic.R;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

public class SettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences);

        var background = (SwitchPreference)findPreference("background_mode");
        background.setOnPreferenceChangeListener((p,v) -> {
            // For a SwitchPreference the new value is a Boolean, and switching off shows nothing.
            if ((Boolean)v) Dialogs.showInfo(requireContext());
            return true;
        });
    }
}
