package app.logic;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.quarono.transponderapp.db.TransponderRepository;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class Dialogs {
  /**
   * Holds only the NFC dialogs, so dismissDialog closes those and nothing else.
   */
  private static AlertDialog dialog;

  public static void dismissDialog() {
    if (dialog != null) {
      dialog.dismiss();
      dialog = null;
    }
  }

  public static void showInfo(Context context) {
    final AlertDialog.Builder b = new AlertDialog.Builder(context, app.logic.StyleRes.style_a);
    b.setTitle(StringRes.string_c);
    b.setMessage(StringRes.string_d);
    b.setPositiveButton(android.R.string.ok, null);
    b.setCancelable(false);
    b.create().show();
  }

  public static void showDeleteConfirmNoAction(Context context) {
    showDeleteConfirm(context, null);
  }

  /**
   * Confirming clears the counters even when resultAction is null.
   */
  public static void showDeleteConfirm(Context context, Runnable resultAction) {
    new AlertDialog.Builder(context)
        .setTitle(StringRes.string_P)
        .setMessage(StringRes.string_j)
        .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
        })
        .setPositiveButton(StringRes.string_i, (dialog, which) -> {
          // The repository work runs off the calling thread. resultAction also runs on that
          // background thread, not the UI thread.
          final ExecutorService executor = Executors.newSingleThreadExecutor();
          executor.execute(() -> {
            final var rep = TransponderRepository.getInstance(context);
            rep.clearCounters();
            if (resultAction != null) {
              resultAction.run();
            }
          });
          executor.shutdown();
        })
        .create().show();
  }

  public static void showNfcSettings(Context context) {
    final AlertDialog.Builder b = new AlertDialog.Builder(context, app.logic.StyleRes.style_a);
    b.setTitle(StringRes.string_J);
    b.setMessage(StringRes.string_I);
    b.setCancelable(false);
    b.setPositiveButton(StringRes.string_H, (dialog, which) -> context.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS)));
    // Stored so dismissDialog can close it later.
    dialog = b.create();
    dialog.show();
  }

  public static void showNoNfc(Context context) {
    final AlertDialog.Builder b = new AlertDialog.Builder(context, app.logic.StyleRes.style_a);
    b.setTitle(StringRes.string_L);
    b.setMessage(StringRes.string_K);
    b.setCancelable(false);
    dialog = b.create();
    dialog.show();
  }

  public static void showOkCancel(Context context, Runnable resultAction) {
    final AlertDialog.Builder b = new AlertDialog.Builder(context, app.logic.StyleRes.style_a);
    b.setTitle(StringRes.string_O);
    b.setMessage(StringRes.string_N);
    // resultAction is run with no null check, so it must not be null.
    b.setPositiveButton(android.R.string.ok, (dialog, which) -> resultAction.run());
    b.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel());
    b.create().show();
  }
}
