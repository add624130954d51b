/*
 * Tests the counter log feature end to end under Robolectric. Device status broadcasts, shaped
 * like those RfidService sends, are fed into the app, and the results are read back through four
 * paths: CounterLogsActivity's list and chip filter, its delete menu, the developer settings
 * reset, and MainActivity's share action. setUp resets shared state, turns on the counterLogs
 * preference and makes Downloads' parent the external storage root before any activity is built.
 * The share test decodes the written export byte by byte with decode and KEY, and the failure test
 * blocks the export's file names with folders. Updates arrive asynchronously, so every check polls
 * with waitFor.
 */
package com.quarono.transponderapp;

import static com.quarono.transponderapp.TestSupport.onWorker;
import static com.quarono.transponderapp.TestSupport.repository;
import static com.quarono.transponderapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import app.logic.ByteUtils;
import app.logic.R;

import com.quarono.transponderapp.nfc.ApduListener;
import com.quarono.transponderapp.views.CounterLogsActivity;
import com.quarono.transponderapp.views.DeveloperSettingsActivity;
import com.quarono.transponderapp.views.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CounterLogsTest {
    /**
     * Key that decode reads one character at a time; its 19 characters are why decode wraps the
     * JSON key index modulo 19.
     */
    private static final String KEY = "5079501768764121962";

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // Committed before any activity is built, since each test builds its own, so they all
        // start with counterLogs already on.
        PreferenceManager.getDefaultSharedPreferences(TestSupport.context()).edit().putBoolean("counterLogs", true).commit();
        // As on a phone, Downloads lies in the external storage that the FileProvider's paths name.
        ShadowEnvironment.setExternalStorageDirectory(downloads().getParentFile().toPath());
    }

    private static File downloads() {
        // The share tests read and block files in this folder; setUp makes its parent the external
        // storage root.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    /** Sends a device status as RfidService does after a terminal put it. */
    private static void statusBroadcast(String chipNo, int lockTime, int status) {
        statusBroadcast(TestSupport.deviceStatus(chipNo, lockTime, status));
    }

    private static void statusBroadcast(byte[] data) {
        // The cause travels as the enum's ordinal, so the number sent follows EndCause's
        // declaration order.
        TestSupport.context().sendBroadcast(new Intent("com.quarono.transponderapp.rfidEvent")
            .putExtra("cause", ApduListener.EndCause.CAUSE_DEVICE_STATUS.ordinal())
            .putExtra("data", data));
    }

    private static String hex(String chipNo) {
        // Chip numbers appear in the list and the export as the hex of their bytes, so
        // expectations go through the same ByteUtils call; for these ASCII ids getBytes gives one
        // byte per character.
        return ByteUtils.bytesToHex(chipNo.getBytes());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsCountersOldestFirstAndFiltersByChip() {
        CounterLogsActivity activity = Robolectric.buildActivity(CounterLogsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.counterLogsList);
        // Sent out of time order (CHIP2 at 2000, CHIP1 at 1000, CHIP2 at 3000), so CHIP1 is first
        // only if the list sorts by timestamp.
        statusBroadcast("CHIP00000002", 2000, 0x01);
        statusBroadcast("CHIP00000001", 1000, 0x00);
        statusBroadcast("CHIP00000002", 3000, 0x02);
        // The child count is awaited too, because findViewHolderForAdapterPosition returns null
        // for rows not yet laid out.
        waitFor(() -> list.getAdapter().getItemCount() == 3 && list.getChildCount() == 3);

        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(hex("CHIP00000001"), text(first, R.id.transponderChipNo));
        assertEquals(ByteUtils.formatTimestamp(1000), text(first, R.id.transponderTimestamp));
        // These counts and the firmware come from the bytes TestSupport.deviceStatus builds; only
        // chipNo, lockTime and status are passed in.
        assertEquals("5", text(first, R.id.transponderWakeUps));
        assertEquals("6", text(first, R.id.transponderOpens));
        assertEquals("7", text(first, R.id.transponderCloses));
        assertEquals("1.2.3", text(first, R.id.transponderFirmware));
        ImageView battery = first.findViewById(R.id.transponderBatteryIcon);
        // Status 0x00 gives the level0 icon with the positive tint, and the last row, sent with
        // status 0x02, gives level2 below.
        assertEquals(R.drawable.icon_battery_level0, shadowOf(battery.getDrawable()).getCreatedFromResId());
        assertEquals(new PorterDuffColorFilter(activity.getColor(R.color.colorPositive), PorterDuff.Mode.SRC_ATOP), battery.getColorFilter());
        // Every row but the last shows its divider.
        assertEquals(View.VISIBLE, first.findViewById(R.id.transponderDivider).getVisibility());
        View last = list.findViewHolderForAdapterPosition(2).itemView;
        assertEquals(R.drawable.icon_battery_level2, shadowOf(((ImageView) last.findViewById(R.id.transponderBatteryIcon)).getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, last.findViewById(R.id.transponderDivider).getVisibility());

        View header = activity.findViewById(R.id.counterLogsHeader);
        // The header reuses the row layout's ids, filled with column titles instead of values.
        assertEquals(activity.getString(R.string.headerOpen), text(header, R.id.transponderWakeUps));
        assertEquals(activity.getString(R.string.headerDate), text(header, R.id.transponderTimestamp));

        Spinner chips = activity.findViewById(R.id.chipSpinner);
        // Position 0 is the unfiltered placeholder, followed by one entry per distinct chip: 1 + 2
        // = 3.
        assertEquals("<chipNo>", chips.getItemAtPosition(0));
        assertEquals(3, chips.getCount());
        // The test doesn't fix the order of the two chips, so it looks up the index of
        // CHIP00000002.
        int chip2 = hex("CHIP00000002").equals(chips.getItemAtPosition(1)) ? 1 : 2;
        chips.setSelection(chip2);
        waitFor(() -> list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2);
        // While the list is filtered, the chip column is INVISIBLE rather than GONE, so it still
        // takes up its space and the other columns stay under their header titles.
        assertEquals(View.INVISIBLE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.transponderChipNo).getVisibility());
        chips.setSelection(0);
        // Reselecting the placeholder lifts the filter again.
        waitFor(() -> list.getAdapter().getItemCount() == 3);
    }

    @Test
    public void deleteAsksThenClears() throws Exception {
        CounterLogsActivity activity = Robolectric.buildActivity(CounterLogsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.counterLogsList);
        statusBroadcast("CHIP00000001", 1000, 0);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // Runs the menu item as a tap would; the latest dialog is then the confirmation.
        shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.menuDelete, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_delete_message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 0);

        // A fresh record tests the second way to clear: the developer settings reset.
        statusBroadcast("CHIP00000001", 1000, 0);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        DeveloperSettingsActivity settings = Robolectric.buildActivity(DeveloperSettingsActivity.class).setup().get();
        var fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.developerSettingsMain);
        // Calls the fragment's click handler directly rather than tapping the preference; the
        // handler opens its own confirmation.
        fragment.onPreferenceTreeClick(fragment.findPreference("resetCounterLogs"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // No list is open here, so the repository is queried on the worker thread; onWorker throws
        // checked exceptions, which the lambda wraps to fit waitFor.
        waitFor(() -> {
            try {
                return onWorker(() -> repository().getAllCounters()).isEmpty();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** Reads an export back: a 3-digit total, "encOffset" with the key offset, then the JSON. */
    private static JSONObject decode(byte[] file) throws Exception {
        // Each header byte had the square of the matching KEY char added; byte subtraction wraps
        // modulo 256, so it undoes the addition even when it overflowed.
        byte[] header = Arrays.copyOf(file, 3);
        for (int i = 0; i < 3; i++) {
            header[i] -= KEY.charAt(i) * KEY.charAt(i);
        }
        // The three digits give total, which is also mixed into every later byte.
        int total = Integer.parseInt(new String(header, StandardCharsets.UTF_8));
        // Bytes 3 to 13 are the nine characters of encOffset plus two digits, each shifted by its
        // KEY char squared plus total.
        byte[] offset = Arrays.copyOfRange(file, 3, 14);
        for (int i = 0; i < offset.length; i++) {
            offset[i] -= KEY.charAt(i) * KEY.charAt(i) + total;
        }
        String offsetText = new String(offset, StandardCharsets.UTF_8);
        assertTrue(offsetText.startsWith("encOffset"));
        // For example, encOffset07 gives offsetVal 7.
        int offsetVal = Integer.parseInt(offsetText.substring(9));
        byte[] json = Arrays.copyOfRange(file, 14, file.length);
        for (int i = 0; i < json.length; i++) {
            // The key index starts at offsetVal and wraps at 19: with offsetVal 7, JSON byte 0
            // uses KEY char 7 and byte 12 uses char 0.
            char ch = KEY.charAt((offsetVal + i) % 19);
            // Undoes an encoding that added ch squared and total and subtracted offsetVal; the
            // cast narrows the int back to a wrapped byte.
            json[i] = (byte) (json[i] - ch * ch + offsetVal - total);
        }
        return new JSONObject(new String(json, StandardCharsets.UTF_8));
    }

    @Test
    public void mainMenuSharesTheEncodedExport() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This record is sent with status 0x81, and its export row below reads LOW and Ja.
        statusBroadcast("CHIP00000001", 1000, 0x81);
        // A lock without a name: its 16 name bytes are all zero
        byte[] nameless = TestSupport.deviceStatus("CHIP00000002", 2000, 0x00);
        // Bytes 32 to 47 are cleared; fill's end index is exclusive.
        Arrays.fill(nameless, 32, 48, (byte) 0);
        statusBroadcast(nameless);
        var item = shadowOf(activity).getOptionsMenu().findItem(R.id.action_share_counter_logs);
        // The title carries the count of stored records, so this wait also proves that both
        // broadcasts were saved.
        waitFor(() -> String.format(activity.getString(R.string.action_share_counter_logs_format), 2).equals(item.getTitle().toString()));
        assertTrue(item.isEnabled() && item.isVisible());

        shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.action_share_counter_logs, 0);
        // The chooser is polled for; peek leaves it in place for getNextStartedActivity to take.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null
            && Intent.ACTION_CHOOSER.equals(shadowOf(activity).peekNextStartedActivity().getAction()));
        // The chooser carries the actual share intent in EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(activity.getString(R.string.shareSubject) + " (2)", send.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The file goes out through the FileProvider, which is why setUp placed Downloads under
        // external storage.
        assertEquals("com.quarono.transponderapp.fileprovider", uri.getAuthority());
        // The Uri's last segment is the file name, so the bytes are read straight from Downloads.
        File export = new File(downloads(), uri.getLastPathSegment());
        assertTrue(export.getName().matches("transponderapp_counter_logs_\\d+\\.mlm"));

        JSONObject json = decode(Files.readAllBytes(export.toPath()));
        // length counts the two records, while lines also holds the header line, making 3.
        assertEquals(2, json.getInt("length"));
        JSONArray lines = json.getJSONArray("lines");
        assertEquals(3, lines.length());
        assertTrue(lines.getJSONObject(0).getString("content").startsWith("Chip-Nummer;Zeitstempel;Wakeups;Openings;Closings;Batterie"));
        String[] row = lines.getJSONObject(1).getString("content").split(";");
        assertEquals(1, lines.getJSONObject(1).getInt("index"));
        assertEquals(hex("CHIP00000001"), row[0]);
        // Columns 2 to 5 are wakeups, openings, closings and battery; subList's end index is
        // exclusive.
        assertEquals(Arrays.asList("5", "6", "7", "LOW"), Arrays.asList(row).subList(2, 6));
        assertEquals("Ja", row[10]);
        assertEquals("\"0x55667788\"", row[11]);
        assertEquals("Front door", row[13]);
        // split drops trailing empty fields, so index 13 reading "" for the nameless lock means a
        // later column on that line is non-empty.
        assertEquals("", lines.getJSONObject(2).getString("content").split(";")[13]);

        // The chooser above was already taken, so any activity started after granting request 123
        // is a new one.
        activity.onRequestPermissionsResult(123, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
    }

    @Test
    public void exportFailureShowsAToast() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        statusBroadcast("CHIP00000001", 1000, 0);
        // The share item becomes enabled once a record is stored.
        waitFor(() -> shadowOf(activity).getOptionsMenu().findItem(R.id.action_share_counter_logs).isEnabled());
        // Folders in the place of the files that the next seconds' exports would write
        long now = (System.currentTimeMillis() - 1483228800000L) / 1000;
        for (long second = now; second < now + 30; second++) {
            // mkdirs must succeed, which proves that none of these names existed yet; a folder in
            // the file's place makes the write fail.
            assertTrue(new File(downloads(), "transponderapp_counter_logs_" + second + ".mlm").mkdirs());
        }
        shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.action_share_counter_logs, 0);
        waitFor(() -> activity.getString(R.string.exportFailed).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // A failed export must not be followed by a chooser.
        assertFalse(shadowOf(activity).peekNextStartedActivity() != null
            && Intent.ACTION_CHOOSER.equals(shadowOf(activity).peekNextStartedActivity().getAction()));
    }
}
