/*
 * Shows the privacy statement: a WebView loads an HTML file from the app's assets, named by a
 * string resource, inside a root view padded by the system bar insets so edge-to-edge content
 * stays clear of the status and navigation bars.
 */
package com.quarono.transponderapp.views;

import app.logic.R;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class PrivacyActivity extends AppCompatActivity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_privacy);
        var padding = findViewById(R.id.privacy);
        ViewCompat.setOnApplyWindowInsetsListener(padding, (v, insets) -> {
            var bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        WebView webview = findViewById(R.id.privacy_view);
        // The asset name comes from a string resource, so it can differ by resource qualifier
        // without a code change.
        webview.loadUrl("file:///android_asset/" + getString(R.string.privacy_html));
    }
}
