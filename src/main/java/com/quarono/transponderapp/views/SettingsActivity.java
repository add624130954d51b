/*
 * Hosts the settings screen: it enables edge-to-edge drawing, inflates its layout and pads the
 * root by the system bar insets, while any preference content comes from that layout.
 */
package com.quarono.transponderapp.views;

import app.logic.R;

import android.os.Bundle;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class SettingsActivity  extends AppCompatActivity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_settings);
        var padding = findViewById(R.id.settings);
        ViewCompat.setOnApplyWindowInsetsListener(padding, (v, insets) -> {
            var bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
    }
}
