/*
 * Shows the terms of use: a WebView loads an HTML file from the app's assets, named by a string
 * resource, inside a root view padded by the system bar insets so edge-to-edge content stays clear
 * of the status and navigation bars.
 */
package com.quarono.transponderapp.views;

import app.logic.R;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class UsetermsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_terms_of_use);
        var padding = findViewById(R.id.terms_of_use);
        ViewCompat.setOnApplyWindowInsetsListener(padding, (v, insets) -> {
            var bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        WebView view = findViewById(R.id.terms_of_use_view);
        // The asset name comes from a string resource, so it can differ by resource qualifier
        // without a code change.
        view.loadUrl("file:///android_asset/" + getString(R.string.terms_html));
    }
}
