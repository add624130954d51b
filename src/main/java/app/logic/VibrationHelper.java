/*
 * Plays one of a fixed set of one-shot vibration patterns on the device's default vibrator. On API
 * 31 and up it gets the vibrator through VibratorManager, and on older versions through the plain
 * vibrator service. On API 26 and up it plays a VibrationEffect waveform, and below that the
 * legacy pattern call. It returns silently when no vibrator is available.
 */
package app.logic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

public abstract class VibrationHelper {
  @SuppressLint({"NewApi", "MissingPermission"})
  public static void vibrate(Context context, VibrationPattern pattern) {
    Vibrator v;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      final VibratorManager vm = (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
      v = vm.getDefaultVibrator();
    } else {
      //noinspection deprecation
      v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }
    if ((v == null) || !v.hasVibrator()) {
      return;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // A repeat index of -1 plays the pattern once instead of looping.
      v.vibrate(VibrationEffect.createWaveform(pattern.timings, -1));
    } else {
      //noinspection deprecation
      v.vibrate(pattern.timings, -1);
    }
  }

  /**
   * Timings are milliseconds that alternate wait, vibrate, wait and so on, starting with a wait.
   * For example, CLOSED waits 90, vibrates 90, pauses 400 and vibrates 90.
   */
  public enum VibrationPattern {
    TRIPLE_SHORT(0 ,62, 100, 62, 100, 62),
    OPENED(90, 90, 10, 10, 10),
    CLOSED(90, 90, 400, 90),
    REJECTED(90, 90, 400, 90, 400, 90),
    BOLT_ERROR(90, 90, 400, 90, 400, 90, 400, 90),
    LEARNED(90, 700, 10, 10, 10),
    DELETED(90, 700, 690, 700, 690, 700)
    ;

    private final long[] timings;

    VibrationPattern(long... timings) {
      this.timings = timings;
    }

  }
}
