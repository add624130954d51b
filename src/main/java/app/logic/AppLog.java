/*
 * Keeps a process-wide, in-memory log that forwards each call to Android's Log and, while a
 * listener is registered, also records it. Each debug, info, warn and error call always goes to
 * Log under the full tag. When recording is on, the call also appends a Record holding a
 * timestamp, the level, a shortened tag and the message, then notifies the listener. Registering a
 * listener through setListener is what turns recording on, and passing null turns it off. Turning
 * recording off keeps the records already collected.
 */
package app.logic;

import android.util.Log;

import java.util.ArrayList;

public abstract class AppLog {
  private static final ArrayList<Record> records = new ArrayList<>();
  /**
   * Only setListener changes this flag, so it is true exactly when a listener is set.
   */
  private static boolean enabled = false;
  private static Listener listener;

  public static void clear() {
    records.clear();
    // The listener is notified even when the list was already empty.
    if (listener != null) listener.onChanged();
  }

  public static void debug(String tag, String message) {
    if (enabled) {
      // The record gets the shortened tag from extractTag, while Log.d below still receives the
      // full tag.
      records.add(new Record(System.currentTimeMillis(), "DEBUG", extractTag(tag), message));
      if (listener != null) listener.onChanged();
    }
    Log.d(tag, message);
  }

  /**
   * The Throwable goes only to Log.d; the stored Record keeps just the message text.
   */
  public static void debug(String tag, String message, Throwable exc) {
    if (enabled) {
      records.add(new Record(System.currentTimeMillis(), "DEBUG", extractTag(tag), message));
      if (listener != null) listener.onChanged();
    }
    Log.d(tag, message, exc);
  }

  public static void error(String tag, String message) {
    if (enabled) {
      records.add(new Record(System.currentTimeMillis(), "ERROR", extractTag(tag), message));
      if (listener != null) listener.onChanged();
    }
    Log.e(tag, message);
  }

  /**
   * Returns the live list rather than a copy, so callers see later additions and clears.
   */
  public static ArrayList<Record> getRecords() {
    return records;
  }

  public static void info(String tag, String message) {
    if (enabled) {
      records.add(new Record(System.currentTimeMillis(), "INFO", extractTag(tag), message));
      if (listener != null) listener.onChanged();
    }
    Log.i(tag, message);
  }

  public static void setListener(Listener listener) {
    AppLog.listener = listener;
    // Setting null both removes the listener and stops recording, but records already collected
    // stay in the list.
    AppLog.enabled = (listener != null);
  }

  /**
   * Keeps only upper-case letters and digits, so "NfcReader2" becomes "NR2". A tag with neither
   * yields an empty tag.
   */
  private static String extractTag(String className) {
    final StringBuilder tag = new StringBuilder();
    for (int i = 0; i < className.length(); i++) {
      char ch = className.charAt(i);
      if (Character.isUpperCase(ch) || Character.isDigit(ch)) {
        tag.append(ch);
      }
    }
    return tag.toString();
  }

  public static void warn(String tag, String message) {
    if (enabled) {
      records.add(new Record(System.currentTimeMillis(), "WARN", extractTag(tag), message));
      if (listener != null) listener.onChanged();
    }
    Log.w(tag, message);
  }

  /**
   * As with debug, the exception reaches only Log.w and is not kept in the Record.
   */
  public static void warn(String tag, String message, Throwable exc) {
    if (enabled) {
      records.add(new Record(System.currentTimeMillis(), "WARN", extractTag(tag), message));
      if (listener != null) listener.onChanged();
    }
    Log.w(tag, message, exc);
  }

  public static class Record {
    public final long   timestamp;
    public final String level;
    public final String tag;
    public final String message;

    public Record(long timestamp, String level, String tag, String message) {
      this.timestamp = timestamp;
      this.level = level;
      this.tag = tag;
      this.message = message;
    }
  }

  public interface Listener {
    void onChanged();
  }
}
