/*
 * Tests the main menu, the seven-tap developer switch, the developer and user preference screens,
 * the in-app data log, and the NFC-off dialog. Every test starts activated, on a new database,
 * with the AppLog listener detached and its records cleared, so nothing from an earlier test leaks
 * in. Flags are written straight into the default SharedPreferences with commit, so they are
 * stored before the next screen reads them. Screens pick flags up when they are created or
 * resumed, which is why tests pause and resume a controller after changing one.
 */
package com.quarono.transponderapp;

import static com.quarono.transponderapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreference;
import androidx.recyclerview.widget.RecyclerView;

import app.logic.AppLog;
import app.logic.ByteUtils;
import app.logic.R;

import com.quarono.transponderapp.views.AboutActivity;
import com.quarono.transponderapp.views.DeveloperSettingsActivity;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The application's default preference store, the same one the screens read and write.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.activate();
        prefs = PreferenceManager.getDefaultSharedPreferences(TestSupport.context());
        // Detaches any listener left by a screen from an earlier test, then empties the record
        // list, so counts and visibility checks start from zero.
        AppLog.setListener(null);
        AppLog.clear();
    }

    /**
     * Returns the options menu the shadow recorded; it is null if the activity never created one.
     */
    private static Menu menu(Activity activity) {
        return shadowOf(activity).getOptionsMenu();
    }

    private static PreferenceFragmentCompat preferences(FragmentActivity activity, int container) {
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(container);
    }

    @Test
    public void mainMenuOpensTheScreensAndShowsItsGroups() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The id is read on a worker thread, because repository calls run off the main thread. The
        // screen fills its view later, so waitFor runs the looper until the grouped hex form
        // matches.
        byte[] transponderId = TestSupport.onWorker(() -> TestSupport.repository().getAppInstance().getTransponderId());
        TextView id = activity.findViewById(R.id.transponderIdView);
        waitFor(() -> ByteUtils.bytesToHexGrouped(transponderId).equals(id.getText().toString()));
        // With neither the developer nor the counterLogs flag set, both of these items stay
        // hidden.
        assertFalse(menu(activity).findItem(R.id.action_developer_settings).isVisible());
        assertFalse(menu(activity).findItem(R.id.action_share_counter_logs).isVisible());

        int[] items = {R.id.action_about, R.id.action_help, R.id.action_terms_of_use, R.id.action_privacy_statement, R.id.action_settings};
        Class<?>[] screens = {AboutActivity.class, HelpActivity.class, UsetermsActivity.class, PrivacyActivity.class, SettingsActivity.class};
        // items and screens are matched by index. getNextStartedActivity removes each intent it
        // returns, so every pass checks only the start its own click caused.
        for (int i = 0; i < items.length; i++) {
            menu(activity).performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }

        // After commit, the pause and resume cycle is what brings the menu in line with the new
        // flags; the assertions rely on the screen re-reading them on resume.
        prefs.edit().putBoolean("developer", true).putBoolean("counterLogs", true).commit();
        controller.pause().resume();
        assertTrue(menu(activity).findItem(R.id.action_developer_settings).isVisible());
        assertTrue(menu(activity).findItem(R.id.action_share_counter_logs).isVisible());
        menu(activity).performIdentifierAction(R.id.action_developer_settings, 0);
        assertEquals(DeveloperSettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sevenTapsOnTheVersionTurnOnDeveloperModeOnce() {
        // The main screen is built first and kept, so its menu can be checked after a resume once
        // the seventh tap has set the flag.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        View version = about.findViewById(R.id.aboutVersion);
        // Six taps leave developer mode off. The seventh turns it on and shows one toast.
        for (int i = 0; i < 6; i++) {
            version.performClick();
        }
        assertFalse(prefs.getBoolean("developer", false));
        version.performClick();
        assertTrue(prefs.getBoolean("developer", false));
        assertEquals(about.getString(R.string.developerModeEnabled), ShadowToast.getTextOfLatestToast().toString());
        version.performClick();
        // The count of 1 shows the eighth tap, made with developer mode already on, showed no
        // second toast.
        assertEquals(1, ShadowToast.shownToastCount());

        main.pause().resume();
        assertTrue(menu(main.get()).findItem(R.id.action_reinstall).isVisible());
    }

    @Test
    public void developerSettingsSnapAndSwitchTheDataLog() {
        // Both flags are set before MainActivity is created, so the log list is shown from the
        // start.
        prefs.edit().putBoolean("developer", true).putBoolean("data_log_enabled", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView log = main.findViewById(R.id.log_view);
        AppLog.info("TransponderRepository", "first record");
        AppLog.error("NfcReader", "second record");
        // Records are added on the test thread but the list updates on the main looper, so waitFor
        // runs it until both rows are laid out.
        waitFor(() -> log.getVisibility() == View.VISIBLE && log.getChildCount() == 2);
        // Row 1 is the error record. Its tag column shows the short text NR rather than the full
        // tag, and its message is drawn in colorNegative.
        View row = log.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("NR", ((TextView) row.findViewById(R.id.logTagText)).getText().toString());
        TextView message = row.findViewById(R.id.logMessageText);
        assertEquals("second record", message.getText().toString());
        assertEquals(main.getColor(R.color.colorNegative), message.getCurrentTextColor());

        // The showlog item toggles the list; because it was visible, it now goes to GONE.
        menu(main).performIdentifierAction(R.id.action_dev_showlog, 0);
        waitFor(() -> log.getVisibility() == View.GONE);

        DeveloperSettingsActivity settings = Robolectric.buildActivity(DeveloperSettingsActivity.class).setup().get();
        var fragment = preferences(settings, R.id.developerSettingsMain);
        SeekBarPreference tagDelay = fragment.findPreference("pref_tag_delay");
        // The listener rejects the raw value by returning false and writes its own value instead:
        // a request of 737 is stored as 750.
        assertFalse(tagDelay.callChangeListener(737));
        assertEquals(750, prefs.getInt("pref_tag_delay", 0));
        SeekBarPreference max = fragment.findPreference("pref_max");
        // A request of 12 leaves the preference at 10. The listener's return value is not checked
        // here.
        max.callChangeListener(12);
        assertEquals(10, max.getValue());

        // A record is added just before the switch, so an empty list afterwards shows that turning
        // the log off clears existing records.
        AppLog.info("TransponderRepository", "third record");
        SwitchPreference dataLog = fragment.findPreference("data_log_enabled");
        dataLog.performClick();
        assertFalse(prefs.getBoolean("data_log_enabled", true));
        assertTrue(AppLog.getRecords().isEmpty());
    }

    @Test
    public void leavingDeveloperModeHidesItsGroup() {
        prefs.edit().putBoolean("developer", true).putBoolean("data_log_enabled", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A record is logged first, so the empty list at the end shows that leaving developer mode
        // cleared it.
        AppLog.info("TransponderRepository", "a record");
        menu(main).performIdentifierAction(R.id.action_dev_exit, 0);
        assertFalse(prefs.getBoolean("developer", true));
        // The toast is compared with literal English text, so this check depends on the
        // default-language resources.
        assertEquals("Left developer mode", ShadowToast.getTextOfLatestToast().toString());
        assertFalse(menu(main).findItem(R.id.action_dev_exit).isVisible());
        assertTrue(AppLog.getRecords().isEmpty());
    }

    @Test
    public void backgroundModeShowsItsInfoAndCounterLogsShowTheUserGroup() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        var fragment = preferences(settings, R.id.settings);
        ((SwitchPreference) fragment.findPreference("background_mode")).performClick();
        assertTrue(prefs.getBoolean("background_mode", false));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.dialog_background_message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        ((SwitchPreference) fragment.findPreference("counterLogs")).performClick();
        // A MainActivity created after the counterLogs switch was turned on shows the share item,
        // because it reads the flag at creation.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(menu(main).findItem(R.id.action_share_counter_logs).isVisible());
    }

    @Test
    public void nfcSwitchedOffAsksForTheSettingsUntilItIsOn() {
        // Both the shadow hardware flag and the package feature are needed before
        // getDefaultAdapter returns an adapter. setEnabled(false) then models NFC switched off.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(TestSupport.context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(TestSupport.context())).setEnabled(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.dialog_nfc_settings_title), ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The positive button asks for the system NFC settings screen. Idling runs whatever the
        // click posted before the started intent is checked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        // NFC is still off, so a second MainActivity shows the settings dialog again.
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        // The state broadcast is delivered through the main looper, so waitFor runs it until the
        // receiver has closed the dialog.
        TestSupport.context().sendBroadcast(new Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)
            .putExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_ON));
        waitFor(() -> !again.isShowing());
    }
}
