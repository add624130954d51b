/*
 * Static helpers convert between byte arrays, hex text and strings, pad numbers for display, and
 * format timestamps, dates and version numbers. They also wrap a few Android calls for theme
 * lookup and sleeping. Hex encoding and decoding share one upper-case digit table, which is why
 * decoding upper-cases its input first. The hex helpers for PacketBuffer read that buffer's
 * backing array only up to its limit.
 */
package app.logic;

import android.content.Context;
import android.os.Build;
import android.util.TypedValue;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public abstract class ByteUtils {
  public static final Charset UTF8 = StandardCharsets.UTF_8;
  /**
   * Counts zero bytes and compares the count with the length, so an empty array also returns true.
   */
  public static boolean isAllZero(byte[] bytes) {
    int zeros = 0;
    for (byte b : bytes) {
      if (b == 0) {
        zeros++;
      }
    }
    return zeros == bytes.length;
  }

  /**
   * Decodes as UTF-8 only up to the first NUL byte, so {0x41, 0x00, 0x42} gives "A". With no NUL,
   * the whole array is decoded.
   */
  public static String fromCString(byte[] b) {
    int len = -1;
    for (int i = 0, n = b.length; i < n; i++) {
      if (b[i] != 0) {
        continue;
      }
      len = i;
      break;
    }
    return (len >= 0)
      ? new String(Arrays.copyOfRange(b, 0, len), StandardCharsets.UTF_8)
      : new String(b, StandardCharsets.UTF_8);
  }

  /**
   * Only trailing zero bytes are dropped, so zeros inside the array stay in the string, unlike
   * fromCString.
   */
  public static String toTrimmedString(byte[] b) {
    int last = b.length;
    while (last > 0 && b[last - 1] == 0) {
      last--;
    }
    return new String(b, 0, last, UTF8);
  }

  private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();
  /**
   * Does a linear search of the upper-case table, so lower-case letters or any other character
   * throw.
   */
  private static int hexValue(char hexChar) {
    for (int i = 0, n = HEX_CHARS.length; i < n; i++) {
      if (HEX_CHARS[i] == hexChar) {
        return i;
      }
    }
    throw new RuntimeException("Wrong hex");
  }

  /**
   * Null gives null, and an odd length or a non-hex character throws a RuntimeException. For
   * example, "a1ff" gives {0xA1, 0xFF}.
   */
  public static byte[] hexToBytes(String hex) {
    if (hex == null) return null;
    if (hex.length() % 2 != 0) {
      throw new RuntimeException("Wrong hex");
    }
    // A fixed locale keeps upper-casing independent of the device language.
    hex = hex.toUpperCase(Locale.ENGLISH);
    final byte[] data = new byte[hex.length() / 2];
    for (int i = 0; i < hex.length(); i += 2) {
      final int hi = hexValue(hex.charAt(i));
      final int lo = hexValue(hex.charAt(i + 1));
      data[i / 2] = (byte) (hi << 4 | lo);
    }
    return data;
  }

  public static TypedValue resolveThemeAttr(Context context, int id) {
    final TypedValue result = new TypedValue();
    context.getTheme().resolveAttribute(id, result, true);
    return result;
  }

  // seconds are counted from 2017-01-01 00:00 UTC
  public static String formatTimestamp(long seconds) {
    // Calendar.getInstance uses the device's default time zone. With a UTC zone, seconds = 0
    // formats as "01.01.2017  00:00", with two spaces before the time.
    final Calendar yearCal = Calendar.getInstance();
    yearCal.setTimeInMillis(1483228800000L + seconds * 1000L);
    return
        padInt(yearCal.get(Calendar.DAY_OF_MONTH), 2) + "." +
        padInt(yearCal.get(Calendar.MONTH) + 1, 2) + "." +
        yearCal.get(Calendar.YEAR) + "  " +
        padInt(yearCal.get(Calendar.HOUR_OF_DAY), 2) + ":" +
        padInt(yearCal.get(Calendar.MINUTE), 2);
  }

  public static boolean isDebugBuild() {
    return false;
  }

  /**
   * Arrays.asList is fixed-size, so the copy into an ArrayList makes the returned list growable.
   */
  public static List newList(Object... params) {
    return new ArrayList(Arrays.asList(params));
  }

  public static String padInt(int val, int len) {
    return padLeftZeros("" + val, len);
  }

  public static String padLeftZeros(String str, int len) {
    return padLeft(str, len, "0");
  }
  /**
   * Inserts the whole padding string each pass until the length is at least len. A string that
   * already reaches len comes back unchanged.
   */
  public static String padLeft(String str, int len, String padding) {
    final StringBuilder s = new StringBuilder(str);
    while (s.length() < len) {
      s.insert(0, padding);
    }
    return s.toString();
  }

  /**
   * Long.toString yields lower-case digits, unlike bytesToHex, so 255 gives "000000ff".
   */
  public static String toHex8(long val) {
    return padLeftZeros(Long.toString(val, 16), 2 * 4);
  }

  /**
   * An interrupt ends the sleep early and is not reported to the caller.
   */
  public static void sleepQuietly(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
    }
  }

  /**
   * From API 26 the pattern is applied in the system time zone. Older versions ignore the pattern
   * and return Date.toString().
   */
  public static String formatDate(long time, String dateStr) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      return LocalDateTime.ofInstant(
                      Instant.ofEpochMilli(time), ZoneId.systemDefault())
              .format(
                      DateTimeFormatter.ofPattern(dateStr));
    } else {
      return new Date(time).toString();
    }
  }

    public static String bufferToHex(PacketBuffer buffer) {
    // Encodes bytes 0 up to the limit, whatever the current position is.
    return buffer==null ? "<null>" : bytesToHex(Arrays.copyOfRange(buffer.getData(), 0, buffer.getLimit()));
  }

  public static String bytesToHex(byte[] data) {
    if (data == null) return "<null>";
    final char[] chars = new char[2 * data.length];
      for (int j = 0; j < data.length; j++) {
      // Masking with 0xFF stops sign extension, so byte -1 becomes 255 and encodes as "FF".
      int v = data[j] & 0xFF;
      chars[j * 2] = HEX_CHARS[v >> 4];
      chars[j * 2 + 1] = HEX_CHARS[v & 0x0F];
    }
    return new String(chars);
  }

  public static String bytesToHexGrouped(byte[] data) {
    final String hex = bytesToHex(data);
    final StringBuilder b = new StringBuilder();
    int i = 0;
    for (char ch : hex.toCharArray()) {
      b.append(ch);
      // Adds a space after every fourth hex character, which is every two bytes. So {0x12, 0x34,
      // 0x56} gives "1234 56", and {0x12, 0x34} gives "1234 " with a trailing space.
      if ((i % 4) == 3) {
        b.append(" ");
      }
      i++;
    }
    return b.toString();
  }

  public static String versionFromInt(int version) {
    // Bits 16–23, 8–15 and 0–7 become the three parts, so 0x010203 gives "1.2.3". The byte casts
    // make any part above 127 print as negative.
    return String.format(Locale.getDefault(), "%d.%d.%d",
      (byte) (version >> 16), (byte) (version >> 8), (byte) (version));
  }

  /**
   * The version is read in reverse byte order, so {3, 2, 1} gives "1.2.3". The array needs at
   * least three elements.
   */
  public static String versionFromBytes(byte[] version) {
    final byte v0 = version[2];
    final byte v1 = version[1];
    final byte v2 = version[0];
    return String.format(Locale.getDefault(), "%d.%d.%d", v0, v1, v2);
  }
}
