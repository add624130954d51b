/*
 * Robolectric tests of the activation screen and of reinstalling. Each test starts from
 * TestSupport.reset, with the licence URL property pointing at a new server that records the last
 * request it received. Database reads go through onWorker, since Room refuses queries on the main
 * thread. The tests drive views and menus directly, wait for a toast or a started activity, and
 * then check the database and AppLogic.
 */
package com.quarono.transponderapp;

import static com.quarono.transponderapp.TestSupport.onWorker;
import static com.quarono.transponderapp.TestSupport.repository;
import static com.quarono.transponderapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import app.logic.AppLogic;
import app.logic.R;

import com.quarono.transponderapp.views.AboutActivity;
import com.quarono.transponderapp.views.ActivateActivity;
import com.quarono.transponderapp.views.MainActivity;
import com.quarono.transponderapp.views.PrivacyActivity;
import com.quarono.transponderapp.views.UsetermsActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.LicenceServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    private LicenceServerStandIn server;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        server = new LicenceServerStandIn();
        // The activation request goes to this URL, as the path and body assertions in
        // refusedActivationLeavesTheAppUnactivated show.
        System.setProperty("licence.url", server.url());
    }

    @After
    public void tearDown() {
        // Cleared so that no later test posts to the server closed on the next line.
        System.clearProperty("licence.url");
        server.close();
    }

    private static String started(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so each call sees the next started
        // activity, or null when none is left.
        var intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void activateMenuOpensTheTextsAndBackIsIgnored() {
        ActivateActivity activity = Robolectric.buildActivity(ActivateActivity.class).setup().get();
        var menu = shadowOf(activity).getOptionsMenu();
        menu.performIdentifierAction(R.id.menuAbout, 0);
        assertEquals(AboutActivity.class.getName(), started(activity));
        menu.performIdentifierAction(R.id.menuUseterms, 0);
        assertEquals(UsetermsActivity.class.getName(), started(activity));
        menu.performIdentifierAction(R.id.menuPrivacy, 0);
        assertEquals(PrivacyActivity.class.getName(), started(activity));
        // Back is ignored, so the screen cannot be left before activation.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void refusedActivationLeavesTheAppUnactivated() throws Exception {
        // With an ANDROID_ID set, a request is sent; deviceWithoutAndroidIdFailsTheSameWay covers
        // the case without one.
        Settings.Secure.putString(TestSupport.context().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        ActivateActivity activity = Robolectric.buildActivity(ActivateActivity.class).setup().get();
        View progress = activity.findViewById(R.id.activateProgress);
        activity.findViewById(R.id.activateButton).performClick();
        // The progress bar shows as soon as the button is clicked and hides again once the failure
        // toast appears.
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitFor(() -> activity.getString(R.string.activationFailed).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals(View.INVISIBLE, progress.getVisibility());
        assertFalse(activity.isFinishing());

        // The request is a JSON POST carrying the app version, the platform, the device id and a
        // public key that is 48 bytes once Base64-decoded.
        assertEquals("POST /api/transponder", server.lastPath);
        assertEquals("application/json", server.lastContentType);
        JSONObject request = new JSONObject(server.lastBody);
        assertEquals("1.0", request.getString("appVersion"));
        assertEquals("ANDROID", request.getString("appPlatform"));
        assertEquals("ASNFZ4mrze8=", request.getString("deviceId"));
        assertEquals(48, Base64.decode(request.getString("publicKey"), Base64.DEFAULT).length);
        // A refused activation must store no instance and leave AppLogic unactivated.
        assertNull(onWorker(() -> repository().getAppInstance()));
        assertFalse(onWorker(() -> AppLogic.getInstance(repository()).isActivated()));
    }

    @Test
    public void deviceWithoutAndroidIdFailsTheSameWay() {
        ActivateActivity activity = Robolectric.buildActivity(ActivateActivity.class).setup().get();
        activity.findViewById(R.id.activateButton).performClick();
        waitFor(() -> activity.getString(R.string.activationFailed).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.activateProgress).getVisibility());
        // Without an ANDROID_ID, no request reaches the server, yet the user sees the same toast.
        assertNull(server.lastBody);
    }

    @Test
    public void reinstallClearsTheDatabaseAfterConfirmation() throws Exception {
        TestSupport.activate();
        // The developer preference is set so that the reinstall item shows, as the assertion below
        // checks.
        PreferenceManager.getDefaultSharedPreferences(TestSupport.context()).edit().putBoolean("developer", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs pending main-thread work so any redirect would already be recorded before checking
        // that none happened.
        ShadowLooper.idleMainLooper();
        assertNull(started(activity));
        var menu = shadowOf(activity).getOptionsMenu();
        assertTrue(menu.findItem(R.id.action_reinstall).isVisible());

        menu.performIdentifierAction(R.id.action_reinstall, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(onWorker(() -> repository().getAppInstance()));

        menu.performIdentifierAction(R.id.action_reinstall, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_reinstall_message),
            ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // peekNextStartedActivity leaves the intent in place, so started can read and consume it
        // next.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(ActivateActivity.class.getName(), started(activity));
        // Confirming empties the instance and project tables and leaves AppLogic unactivated.
        assertNull(onWorker(() -> repository().getAppInstance()));
        assertTrue(onWorker(() -> repository().getAllProjects()).isEmpty());
        assertFalse(onWorker(() -> AppLogic.getInstance(repository()).isActivated()));
    }
}
