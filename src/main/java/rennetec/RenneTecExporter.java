/*
 * Exports every stored counter as a semicolon-separated table, encodes it into a file in the
 * public Downloads folder and offers that file through the share chooser. shareCounterLogs is the
 * entry point. On API 23 to 32 without write permission it only asks for storage access; otherwise
 * a background thread calls exportCounterLogs, which builds the lines, turns them into JSON
 * through toJsonBytes and writes three encoded sections. A null FileResult leads to a failure
 * toast, while a non-null one goes to shareFile, whose subject shows the count carried in the
 * result.
 */
package rennetec;

import util.FileResult;

import app.data.dao.Counter;
import app.logic.ByteUtils;
import app.logic.DeviceStatus;
import app.logic.LogSnapshot;
import app.logic.StringRes;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.quarono.transponderapp.db.TransponderRepository;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class RenneTecExporter {
    private static final String TAG = "r";

    /**
     * Turns the battery code from DeviceStatus into its label; like the clock and bolt helpers
     * below, any unlisted code becomes invalid instead of failing.
     */
    private static String batteryStatusName(int status) {
        switch (status) {
            case 0: return "GOOD";
            case 1: return "LOW";
            case 2: return "EMPTY";
            case 3: return "WIRED";
            default: return "invalid";
        }
    }

    private static String clockStateName(int state) {
        switch (state) {
            case 0: return "NOT_SET";
            case 1: return "SET";
            case 2: return "IN_FUTURE";
            default: return "invalid";
        }
    }

    private static String boltStateName(int state) {
        switch (state) {
            case 0: return "UNKNOWN";
            case 1: return "OPEN";
            case 2: return "CLOSED";
            default: return "invalid";
        }
    }

    public static void shareCounterLogs(final Activity activity) {
        // The storage permission only has to be requested on API 23 to 32
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Both read and write permissions are requested with code 123, although only write is
            // checked; this call exports nothing on this path.
            activity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 123);
        } else {
            // A fresh single-thread executor runs the file and database work off the UI thread;
            // calling shutdown right after execute still lets the queued task finish, and the
            // thread then ends.
            final ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                FileResult result = exportCounterLogs(activity);
                if (result == null) {
                    // Toasts must be shown on the UI thread, so the worker posts this through
                    // runOnUiThread.
                    activity.runOnUiThread(() -> Toast.makeText(activity, StringRes.exportFailed, Toast.LENGTH_SHORT).show());
                }
                if (result != null) {
                    shareFile(activity, result);
                }
            });
            executor.shutdown();
        }
    }

    private static FileResult exportCounterLogs(Activity activity) {
        // Seconds past a fixed millisecond offset, narrowed to int, become part of the name; for
        // instance, 7,200,000 ms past the offset with package x.y.tool gives
        // tool_counter_logs_7200.mlm.
        long baseTime = (int) ((Calendar.getInstance().getTimeInMillis() - 1483228800000L) / 1000L);
        String[] pkgParts = activity.getPackageName().split("\\.");
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), pkgParts[pkgParts.length - 1] + "_counter_logs_" + baseTime + ".mlm");
        try {
            // A failure to create the directory or file is only logged; success is decided later,
            // when FileOutputStream opens the same path.
            file.getParentFile().mkdirs();
            if (file.createNewFile()) {
                Log.i(TAG, "exportCounterLogs - File created: " + file.getName());
            }
        } catch (IOException io) {
            Log.e(TAG, "exportCounterLogs - ERROR", io);
        }
        List<Counter> counters = TransponderRepository.getInstance(activity).getAllCounters();
        ArrayList<LogSnapshot.Item> items = new ArrayList<>();
        LogSnapshot snapshot = new LogSnapshot(counters.size(), items);
        // Fifteen column names match the fifteen values of each row below, and the header is
        // always item 0, so an empty counter list still yields one line.
        String headers = String.format("%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s", "Chip-Nummer", "Zeitstempel", "Wakeups", "Openings", "Closings", "Batterie", "App-Zeit", "FW-Version", "ClockState", "BoltState", "In einem Projekt", "HW-Revision", "Produkt-ID", "Produktname", "Status");
        items.add(new LogSnapshot.Item(0, headers));
        int idx = 0;
        while (idx < counters.size()) {
            Counter counter = counters.get(idx);
            DeviceStatus deviceStatus = new DeviceStatus(counter.getStatus());
            // The status word is decoded once per row into battery, clock, bolt and project flags;
            // HW revision and product id are written as quoted 0x hex, and the last column is the
            // DeviceStatus toString.
            String row = String.format("%s;%s;%d;%d;%d;%s;%s;%s;%s;%s;%s;\"0x%s\";\"0x%s\";%s;%s", counter.getChipNo(), ByteUtils.formatTimestamp(counter.getTimestamp()), counter.getWakeUps(), counter.getOpens(), counter.getCloses(), batteryStatusName(deviceStatus.batteryLevel), ByteUtils.formatTimestamp(counter.getAppTime()), ByteUtils.versionFromInt(counter.getFwVersion()), clockStateName(deviceStatus.clockState), boltStateName(deviceStatus.boltState), yesNo(deviceStatus.inProject), ByteUtils.toHex8(counter.getHwRevision()), ByteUtils.toHex8(counter.getProductId()), counter.getProductName(), deviceStatus);
            Log.d(TAG, "exportCounterLogs: " + row);
            // Pre-increment numbers data rows from 1, leaving 0 for the header, so the counter at
            // list position idx gets index idx+1.
            items.add(new LogSnapshot.Item(++idx, row));
        }
        // Every section is shifted byte by byte with the squared characters of a repeating key
        try (FileOutputStream fos = new FileOutputStream(file)) {
            // Seeded from the clock, this generator picks total and offsetVal, so they change on
            // each export; each is written into the file ahead of the data it shifts.
            Random rnd = new Random(System.currentTimeMillis());
            // total is 0 to 999 and is added to every byte of the second and third sections.
            int total = rnd.nextInt(1000);
            byte[] headerBytes = ByteUtils.padInt(total, 3).getBytes(StandardCharsets.UTF_8);
            int keyIdx = 0;
            int pos = 0;
            while (pos < headerBytes.length) {
                char ch = "5079501768764121962".charAt(keyIdx++);
                // Resetting at 19, the length of the key string, makes the key repeat; the
                // compound += narrows back to byte, so the sum wraps modulo 256, and a key square
                // of 300 adds 44.
                if (keyIdx >= 19) keyIdx = 0;
                headerBytes[pos] += ch * ch;
                pos++;
            }
            fos.write(headerBytes);

            // offsetVal is 0 to 18, which is always a valid start index into the 19-character key.
            int offsetVal = rnd.nextInt(19);
            String offsetStr = "encOffset" + ByteUtils.padInt(offsetVal, 2);
            byte[] offBytes = offsetStr.getBytes(StandardCharsets.UTF_8);
            keyIdx = 0;
            pos = 0;
            while (pos < offBytes.length) {
                char ch = "5079501768764121962".charAt(keyIdx++);
                if (keyIdx >= 19) keyIdx = 0;
                // Unlike the first section, these bytes also get total added, and the explicit
                // byte cast keeps the low eight bits of the sum.
                offBytes[pos] = (byte) (offBytes[pos] + ch * ch + total);
                pos++;
            }
            fos.write(offBytes);

            byte[] jsonBytes = toJsonBytes(snapshot, items);
            // The payload starts at the random key offset written above
            keyIdx = offsetVal;
            pos = 0;
            while (pos < jsonBytes.length) {
                char ch = "5079501768764121962".charAt(keyIdx++);
                if (keyIdx >= 19) keyIdx = 0;
                // Each payload byte gets the key square plus total minus offsetVal; with offsetVal
                // 5 and total 300 that is the square plus 295, reading the key from index 5 and
                // wrapping to 0 after index 18.
                jsonBytes[pos] = (byte) (jsonBytes[pos] + ch * ch - offsetVal + total);
                pos++;
            }
            fos.write(jsonBytes);
        } catch (Exception e) {
            Log.e(TAG, "exportCounterLogs - ERROR", e);
            // Any failure while building or writing returns null, which shareCounterLogs turns
            // into the export-failed toast; a partly written file is left on disk.
            return null;
        }
        // snapshot.count is the same value written as the JSON length field, and shareFile shows
        // it in the subject.
        return FileResult.of(file, snapshot.count);
    }

    private static String yesNo(boolean value) {
        return value ? "Ja" : "Nein";
    }

    private static void shareFile(Activity activity, FileResult result) {
        File file = result.file;
        int count = result.count;
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The wildcard type leaves the choice of receiving app open; with an empty text extra and
        // an empty chooser title, only the subject and the attached file carry content.
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(StringRes.shareSubject) + " (" + count + ")");
        intent.putExtra(Intent.EXTRA_TEXT, "");
        // If the file is missing or unreadable, no chooser opens and no message is shown.
        if (file.exists() && file.canRead()) {
            // The authority must match the app's declared FileProvider, and getUriForFile throws
            // IllegalArgumentException for a file outside its configured paths.
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, "com.quarono.transponderapp.fileprovider", file));
            activity.startActivity(Intent.createChooser(intent, ""));
        }
    }

    /**
     * Builds the JSON by hand as one object holding a length field and a lines array of
     * index/content objects in item order, for example
     * {"length":1,"lines":[{"index":0,"content":"..."},{"index":1,"content":"..."}]}.
     */
    private static byte[] toJsonBytes(LogSnapshot snapshot, ArrayList<LogSnapshot.Item> items) {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"length\":");
        sb.append(snapshot.count);
        sb.append(",\"lines\":[");
        int addedItems = 0;
        for (LogSnapshot.Item item : items) {
            // A comma goes before every element except the first, so an empty item list gives an
            // empty lines array.
            if (addedItems > 0) {
                sb.append(",");
            }
            sb.append("{\"index\":");
            sb.append(item.id);
            sb.append(",\"content\":\"");
            // Quotes, backslashes and control characters are escaped so each line stays inside its
            // JSON string.
            String escaped = JSONObject.quote(item.text);
            // JSONObject.quote adds surrounding double quotes; copying from index 1 to length
            // minus 1 drops them, because quotes are appended around the content here.
            sb.append(escaped, 1, escaped.length() - 1);
            sb.append("\"");
            sb.append("}");
            addedItems++;
        }
        sb.append("]");
        sb.append("}");
        // The text is encoded as UTF-8, so a non-ASCII character in a product name becomes several
        // bytes, and the caller shifts each of them separately.
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }
}
