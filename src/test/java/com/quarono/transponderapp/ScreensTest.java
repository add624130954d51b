/*
 * Robolectric tests that open each screen and check what it first shows: the main pager and its
 * dialogs, the asset pages of the text screens, the preference keys, the counter-log header, and
 * how the main screen handles rotation and restore. Every test starts from TestSupport.reset. Only
 * the last test also activates the app first. The first test, without activation, expects the main
 * screen to send the user on to ActivateActivity. open builds an activity through its whole
 * start-up and then drains the main looper, so work posted during start-up has run before anything
 * is asserted.
 */
package com.quarono.transponderapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.viewpager2.widget.ViewPager2;

import app.logic.R;

import com.quarono.transponderapp.views.AboutActivity;
import com.quarono.transponderapp.views.ActivateActivity;
import com.quarono.transponderapp.views.CounterLogsActivity;
import com.quarono.transponderapp.views.DeveloperSettingsActivity;
import com.quarono.transponderapp.views.FragmentSlotAdapter;
import com.quarono.transponderapp.views.HelpActivity;
import com.quarono.transponderapp.views.MainActivity;
import com.quarono.transponderapp.views.PrivacyActivity;
import com.quarono.transponderapp.views.SettingsActivity;
import com.quarono.transponderapp.views.UsetermsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Runs before every test, so no repository or AppLogic instance from an earlier test is
     * reused.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /**
     * setup drives create, start and resume. The single idleMainLooper then runs only the messages
     * already due, such as dialogs posted in onCreate. Delayed work is not run here, so callers
     * that need it use TestSupport.waitFor.
     */
    private static <T extends Activity> T open(Class<T> type) {
        T activity = Robolectric.buildActivity(type).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Reads the URL the WebView was last told to load from its Robolectric shadow, so nothing has
     * to render. The cast throws if the id names a view that is not a WebView.
     */
    private static String page(Activity activity, int webView) {
        return shadowOf((WebView) activity.findViewById(webView)).getLastLoadedUrl();
    }

    @Test
    public void mainShowsInstructionsNoNfcAndAsksForActivation() {
        MainActivity activity = open(MainActivity.class);
        ViewPager2 pager = activity.findViewById(R.id.pager);
        assertEquals(0, pager.getCurrentItem());
        // The fragment's root view is expected to be the TextView itself; the cast fails if the
        // instructions page is wrapped in a layout.
        TextView instructions = (TextView) ((FragmentSlotAdapter) pager.getAdapter()).getFragment(0).getView();
        assertEquals(activity.getString(R.string.instructions), instructions.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.idleView).getVisibility());
        // The title is found by the AppCompat alertTitle id, so the latest dialog has to be an
        // AppCompat alert dialog for this lookup to return a view.
        TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(activity.getString(R.string.dialog_no_nfc_title), title.getText().toString());
        // The activation screen is requested after setup has returned, so waitFor runs the looper
        // on real time until a start is recorded. peek leaves that intent queued, and the next
        // line takes it.
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(ActivateActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void activateShowsItsPageAndButton() {
        ActivateActivity activity = open(ActivateActivity.class);
        assertEquals("file:///android_asset/activate.html", page(activity, R.id.activateWebView));
        assertEquals(activity.getString(R.string.activate), ((TextView) activity.findViewById(R.id.activateButton)).getText().toString());
        // A non-null item proves the options menu was created and includes the terms entry.
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.menuUseterms));
    }

    @Test
    public void aboutShowsTheVersion() {
        AboutActivity activity = open(AboutActivity.class);
        // The expected text is the app name and the "v" version on two lines, joined by a newline.
        assertEquals("Transponder\nv1.0", ((TextView) activity.findViewById(R.id.aboutVersion)).getText().toString());
    }

    @Test
    public void helpTermsAndPrivacyLoadTheirPages() {
        assertEquals("file:///android_asset/help.html", page(open(HelpActivity.class), R.id.helpWebView));
        assertEquals("file:///android_asset/terms.html", page(open(UsetermsActivity.class), R.id.terms_of_use_view));
        assertEquals("file:///android_asset/privacy.html", page(open(PrivacyActivity.class), R.id.privacy_view));
    }

    /**
     * Finds the fragment placed in the given container. The result is null if the container is
     * empty, and the cast throws if the fragment there is not a preference fragment.
     */
    private static PreferenceFragmentCompat preferences(FragmentActivity activity, int container) {
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(container);
    }

    @Test
    public void settingsShowTheirSwitches() {
        var settings = preferences(open(SettingsActivity.class), R.id.settings);
        // Each key is passed as the assertion message, so a failure names the preference that is
        // missing.
        for (String key : new String[]{"background_mode", "audio_feedback", "comm_timeout", "counterLogs"}) {
            assertNotNull(key, settings.findPreference(key));
        }
        var developer = preferences(open(DeveloperSettingsActivity.class), R.id.developerSettingsMain);
        for (String key : new String[]{"pref_tag_delay", "pref_status_delay", "pref_max", "pref_window", "data_log_enabled", "resetCounterLogs"}) {
            assertNotNull(key, developer.findPreference(key));
        }
    }

    @Test
    public void counterLogsShowTheHeaderAndChipSpinner() {
        CounterLogsActivity activity = open(CounterLogsActivity.class);
        View header = activity.findViewById(R.id.counterLogsHeader);
        assertEquals(activity.getString(R.string.headerChipNo), ((TextView) header.findViewById(R.id.transponderChipNo)).getText().toString());
        // The details part of the header starts GONE, while the chip-number label already holds
        // its text.
        assertEquals(View.GONE, header.findViewById(R.id.transponderDetails).getVisibility());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.menuDelete).isVisible());
    }

    @Test
    public void screensCloseAndMainSurvivesRotationAndRestore() throws Exception {
        // Activated first, so MainActivity opens as it does for an activated app.
        TestSupport.activate();
        // Each screen is taken through finish, pause, stop and destroy, so an exception thrown
        // while tearing a screen down fails the test.
        for (Class<? extends Activity> type : new Class[]{CounterLogsActivity.class, SettingsActivity.class, MainActivity.class}) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
            ShadowLooper.idleMainLooper();
            controller.get().finish();
            // finish only marks the activity as finishing; the controller has to drive the
            // remaining life-cycle calls itself.
            controller.pause().stop().destroy();
        }
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        // "+land" adds the landscape qualifier to the current configuration, and
        // configurationChange then delivers it to the running activity.
        RuntimeEnvironment.setQualifiers("+land");
        main.configurationChange();
        ShadowLooper.idleMainLooper();
        // The same instance, not destroyed, shows the activity handled the change itself. Had it
        // been recreated, the controller would hold a new instance.
        assertTrue(activity == main.get() && !activity.isDestroyed());
        assertEquals(2, ((ViewPager2) activity.findViewById(R.id.pager)).getAdapter().getItemCount());

        // After the process was killed, the screen comes back from its saved state
        Bundle saved = new Bundle();
        // Pausing and stopping before saving follows the order Android uses. The new controller's
        // setup(saved) then passes the bundle to onCreate and onRestoreInstanceState, as after the
        // process was killed.
        main.pause().stop().saveInstanceState(saved);
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        ShadowLooper.idleMainLooper();
        var pages = (FragmentSlotAdapter) ((ViewPager2) restored.findViewById(R.id.pager)).getAdapter();
        // The adapter must still hand back a fragment with a view for position 0 once the
        // fragments come back from the saved state.
        assertNotNull(pages.getFragment(0).getView());
    }
}
