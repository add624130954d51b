/*
 * Tests MainActivity's lock reading end to end. A LockStandIn's tag is delivered as a
 * foreground-dispatch intent, and ShadowNfcV and ShadowSpeaker replace the platform NFC and audio.
 * The tests check the status page's icon, tint, message and vibration, together with the
 * LockStandIn's credentials, bolt and status poll count. setUp resets shared state, activates,
 * sets pref_status_delay to zero and builds the activity through a kept controller, so that later
 * presents can pause, deliver and resume it. receiveFile stores a credential file first; without
 * it, a read ends in the no-credentials error. Reading runs asynchronously, so every check waits
 * with waitFor.
 */
package com.quarono.transponderapp;

import static com.quarono.transponderapp.TestSupport.onWorker;
import static com.quarono.transponderapp.TestSupport.repository;
import static com.quarono.transponderapp.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.nfc.NfcAdapter;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.viewpager2.widget.ViewPager2;

import app.data.dao.Project;
import app.data.dao.StoredFile;
import app.logic.R;
import app.logic.VibrationHelper;

import com.quarono.transponderapp.views.FragmentSlotAdapter;
import com.quarono.transponderapp.views.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.LockStandIn;
import standin.ShadowNfcV;
import standin.ShadowSpeaker;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowNfcV.class, ShadowSpeaker.class})
public class LockReaderTest {
    // Kept so present can cycle the activity through pause, newIntent and resume.
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    // One lock per test; tests change its fields between presents to set up each case.
    private final LockStandIn lock = new LockStandIn();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.activate();
        PreferenceManager.getDefaultSharedPreferences(TestSupport.context()).edit()
            .putInt("pref_status_delay", 0).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Stores a file as a terminal does over card emulation. */
    private void receiveFile(byte[] content) throws Exception {
        // Repository writes run on the worker thread through onWorker, which blocks until the save
        // returns.
        onWorker(() -> {
            Project project = Project.forKey(new byte[16]);
            project.getKey()[0] = 7;
            repository().saveProject(project);
            StoredFile file = new StoredFile(project, (byte) 1);
            file.setContent(content);
            repository().saveFile(file);
            return null;
        });
    }

    /** The status page's view, attached or not. */
    private View chargeView() {
        var adapter = (FragmentSlotAdapter) ((ViewPager2) activity.findViewById(R.id.pager)).getAdapter();
        // Page 1 hosts the status fragment; getView is null until that fragment has a view, which
        // is why the waits check chargeView for null first.
        return adapter.getFragment(1).getView();
    }

    private ImageView icon() {
        return chargeView().findViewById(R.id.chargeIcon);
    }

    private int iconId() {
        return shadowOf(icon().getDrawable()).getCreatedFromResId();
    }

    private TextView message() {
        return chargeView().findViewById(R.id.chargeMessage);
    }

    private boolean tinted(int colorRes) {
        // PorterDuffColorFilter compares by color and mode, so a newly built filter matches the
        // icon's tint.
        return new PorterDuffColorFilter(activity.getColor(colorRes), PorterDuff.Mode.SRC_ATOP).equals(icon().getColorFilter());
    }

    /** Holds the phone to the lock: foreground dispatch delivers its tag. */
    private void present() {
        // Pausing first mirrors how a tag reaches a foreground-dispatching activity: onNewIntent
        // runs between pause and resume.
        controller.pause().newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, lock.tag())).resume();
    }

    private void present(int expectedIcon) {
        present();
        waitFor(() -> chargeView() != null && iconId() == expectedIcon);
    }

    /** Presents the lock and waits for the error message. */
    private void presentFailing(String expectedMessage) {
        present();
        waitFor(() -> chargeView() != null && expectedMessage.equals(message().getText().toString())
            && message().getVisibility() == View.VISIBLE);
    }

    private int page() {
        return ((ViewPager2) activity.findViewById(R.id.pager)).getCurrentItem();
    }

    private long[] vibration() {
        Vibrator vibrator = activity.getSystemService(VibratorManager.class).getDefaultVibrator();
        // The shadow keeps the last pattern played, or null before any.
        return shadowOf(vibrator).getPattern();
    }

    private static long[] timings(VibrationHelper.VibrationPattern pattern) throws Exception {
        // The timings field is private, so reflection reads what each pattern plays, for
        // comparison with the vibrator.
        var field = VibrationHelper.VibrationPattern.class.getDeclaredField("timings");
        field.setAccessible(true);
        return (long[]) field.get(pattern);
    }

    @Test
    public void readingLearnsThenOpensAndCloses() throws Exception {
        // With developer on, the summary line with name and firmware becomes visible.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("developer", true).commit();
        receiveFile("credential".getBytes());
        // The first read with a stored credential teaches it to the lock, and the lock then holds
        // exactly one credential.
        present(R.drawable.icon_learned);
        assertEquals(activity.getString(R.string.msg_transponder_added), message().getText().toString());
        assertTrue(tinted(R.color.colorPositive));
        assertArrayEquals(timings(VibrationHelper.VibrationPattern.LEARNED), vibration());
        TextView summary = chargeView().findViewById(R.id.chargeSummary);
        assertEquals(View.VISIBLE, summary.getVisibility());
        assertEquals("Front door (v1.2.3)", summary.getText().toString());
        assertEquals(1, lock.credentials.size());
        // Waits until ShadowSpeaker has recorded a write of 6400.
        waitFor(() -> ShadowSpeaker.WRITES.contains(6400));

        // After a result the icon falls back to idle and the pager returns to page 0 before the
        // next read.
        waitFor(() -> iconId() == R.drawable.icon_idle);
        waitFor(() -> ((ViewPager2) activity.findViewById(R.id.pager)).getCurrentItem() == 0);
        // Later reads toggle the bolt: first open, then closed with the negative tint.
        present(R.drawable.icon_opened);
        assertEquals(activity.getString(R.string.msg_opened), message().getText().toString());
        assertEquals(LockStandIn.BOLT_OPEN, lock.bolt);
        waitFor(() -> iconId() == R.drawable.icon_idle);
        present(R.drawable.icon_closed);
        assertTrue(tinted(R.color.colorNegative));
        assertArrayEquals(timings(VibrationHelper.VibrationPattern.CLOSED), vibration());
    }

    @Test
    public void chargingPollsTheStatusUntilCharged() throws Exception {
        receiveFile("credential".getBytes());
        // Starting from charge 40, the read still learns, after exactly 5 status polls.
        lock.charge = 40;
        present(R.drawable.icon_learned);
        assertEquals(5, lock.statusPolls);
    }

    @Test
    public void lockThatStaysLowIsPolledTenTimesATryThenLost() throws Exception {
        receiveFile("credential".getBytes());
        lock.charge = 50;
        // As the test name says, the lock stays low here, so the read never learns.
        lock.chargeStep = 0;
        present();
        waitFor(() -> chargeView() != null && tinted(R.color.colorNegative));
        // TRIPLE_SHORT has six timings, so waiting for that length catches the final pattern and
        // not an earlier one.
        waitFor(() -> vibration() != null && vibration().length == 6);
        assertArrayEquals(timings(VibrationHelper.VibrationPattern.TRIPLE_SHORT), vibration());
        // The read makes three tries of 11 polls each, and nothing is learned.
        assertEquals(3 * 11, lock.statusPolls);
        assertEquals(0, lock.credentials.size());
    }

    @Test
    public void periodicChargingPollsUntilBackCancels() throws Exception {
        // A delay of 50 between polls lets the test watch polling while it runs.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("pref_status_delay", 50).commit();
        // No file is stored here, so the read fails with no credentials, yet the charge item still
        // shows.
        presentFailing(activity.getString(R.string.error_no_credentials));
        var item = shadowOf(activity).getOptionsMenu().findItem(R.id.action_vertocharge);
        assertTrue(item.isVisible());
        // Turns periodic charging on, after which the item's title offers to stop.
        shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.action_vertocharge, 0);
        assertEquals(activity.getString(R.string.action_charge_stop), item.getTitle().toString());

        // Counting starts here, so only the periodic run's polls are measured.
        int polls = lock.statusPolls;
        present();
        waitFor(() -> lock.statusPolls > polls + 15);
        // The first back press cancels polling and stays on page 1; only the second one leaves to
        // page 0.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, page());
        waitFor(() -> chargeView().findViewById(R.id.chargeProgress).getVisibility() != View.VISIBLE);
        int stopped = lock.statusPolls;
        activity.getOnBackPressedDispatcher().onBackPressed();
        waitFor(() -> page() == 0);
        // No poll happened after the cancel.
        assertEquals(stopped, lock.statusPolls);
        assertEquals(activity.getString(R.string.action_charge_start), item.getTitle().toString());
    }

    @Test
    public void lockErrorsShowTheirMessages() throws Exception {
        receiveFile("credential".getBytes());
        lock.failure = 0x16;
        presentFailing(activity.getString(R.string.error_no_credentials));
        // This failure ends after one try of 11 polls, while 0x14 below takes three tries.
        assertEquals(11, lock.statusPolls);
        assertEquals(R.drawable.icon_error, iconId());
        assertArrayEquals(timings(VibrationHelper.VibrationPattern.REJECTED), vibration());

        lock.failure = 0x14;
        // Reset so that the next count starts from zero.
        lock.statusPolls = 0;
        presentFailing(activity.getString(R.string.error_insufficient_charge));
        assertEquals(3 * 11, lock.statusPolls);

        lock.failure = 0;
        // INSTALL mode gets its own HMAC message with the attention tint; a foreign key in
        // ASSIGNED_USE gets the plain HMAC error.
        lock.mode = LockStandIn.INSTALL;
        presentFailing(activity.getString(R.string.error_hmac_install_mode));
        assertTrue(tinted(R.color.colorAttention));
        lock.mode = LockStandIn.ASSIGNED_USE;
        lock.foreignKey = true;
        presentFailing(activity.getString(R.string.error_hmac));

        lock.foreignKey = false;
        lock.designator = 0x57;
        // Designator and status length mismatches report the raw value in the message.
        presentFailing("Wrong designator: 0x57");
        // Restores the accepted designator, so only the version change fails next.
        lock.designator = 0x56;
        lock.version = 3;
        presentFailing("Wrong status length: 160");
        // None of the failing reads stored a credential.
        assertEquals(0, lock.credentials.size());
    }

    @Test
    public void boltErrorComesFirst() throws Exception {
        receiveFile("credential".getBytes());
        present(R.drawable.icon_learned);
        // Once learned, a jammed bolt shows the bolt error instead of opening or closing.
        lock.jammed = true;
        present(R.drawable.icon_bolt_error);
        assertEquals(activity.getString(R.string.boltErrorMessage), message().getText().toString());
        assertArrayEquals(timings(VibrationHelper.VibrationPattern.BOLT_ERROR), vibration());
    }
}
