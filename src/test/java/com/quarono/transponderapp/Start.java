/*
 * A runner written as a JUnit test. It opens one screen chosen by system properties, lets it
 * settle on real time, and can deliver a tag-discovered intent. It then prints the title, the
 * visible texts and pages, the visible menu items, any showing dialog and every activity start the
 * screen requested. Finally it saves a PNG of the window, with the dialog drawn over its centre,
 * under target/screens. NATIVE graphics mode lets draw produce real pixels, and the listed shadow
 * classes are installed for the whole run.
 */
package com.quarono.transponderapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.nfc.NfcAdapter;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import standin.LockStandIn;
import standin.ShadowNfcV;
import standin.ShadowSpeaker;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric, as the README says: -Dactivity=NAME (MainActivity by default),
 * -Dnfc=off|on for a phone with NFC, -Dtag=lock to hold MainActivity to the stand-in lock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowNfcV.class, ShadowSpeaker.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    // Depth-first walk over the view tree. A view that is not VISIBLE stops the walk for that
    // branch, so children of INVISIBLE or GONE groups are never printed. Empty texts are skipped.
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        if (view instanceof WebView && ((WebView) view).getUrl() != null) {
            System.out.println("  page: " + ((WebView) view).getUrl());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Test
    public void start() throws Exception {
        // With nfc empty, no NFC hardware is set up at all. Any other value creates the hardware,
        // and only the exact value "on" enables it.
        String name = System.getProperty("activity", "MainActivity");
        String nfc = System.getProperty("nfc", "");
        if (!nfc.isEmpty()) {
            ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(TestSupport.context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
            shadowOf(NfcAdapter.getDefaultAdapter(TestSupport.context())).setEnabled("on".equals(nfc));
        }
        // The name must be a simple class name in the views package. Class.forName throws if no
        // such class exists, and asSubclass throws if it is not an Activity.
        Class<? extends Activity> type = Class.forName("com.quarono.transponderapp.views." + name).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
        Activity activity = controller.get();
        // Waits 1.5 s of wall time, during which waitFor advances the looper by the same amount,
        // so delayed start-up work such as dialogs has fired.
        long settled = System.currentTimeMillis() + 1500;
        TestSupport.waitFor(() -> System.currentTimeMillis() > settled);
        if ("lock".equals(System.getProperty("tag"))) {
            LockStandIn lock = new LockStandIn();
            // The tag intent is delivered between pause and resume, the order Android uses to hand
            // onNewIntent to a running activity. The 3 s wait after it lets the tag exchange
            // finish.
            controller.pause().newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, lock.tag())).resume();
            long read = System.currentTimeMillis() + 3000;
            TestSupport.waitFor(() -> System.currentTimeMillis() > read);
        }

        System.out.println("== " + name);
        // The AppCompat action bar title is preferred when there is one; otherwise the window
        // title is printed.
        System.out.println("title: " + (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null
            ? ((AppCompatActivity) activity).getSupportActionBar().getTitle() : activity.getTitle()));
        printTexts(activity.getWindow().getDecorView());
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                System.out.println("  menu: " + menu.getItem(i).getTitle() + (menu.getItem(i).isEnabled() ? "" : " (disabled)"));
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
        // Drains every queued start. Explicit intents print their short class name, and implicit
        // ones print their action.
        for (Intent next = shadowOf(activity).getNextStartedActivity(); next != null; next = shadowOf(activity).getNextStartedActivity()) {
            System.out.println("requested: " + (next.getComponent() != null ? next.getComponent().getShortClassName() : next.getAction()));
        }

        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; createBitmap throws if either side is
        // zero.
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        decor.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            // Centres the dialog over the screen. For example, a 1080-pixel-wide decor and a
            // 900-pixel-wide dialog give a shift of 90 pixels to the right.
            canvas.translate((decor.getWidth() - window.getWidth()) / 2f, (decor.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        // The path is relative to the working directory, and the file is named after the activity
        // property.
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }
}
