/*
 * Builds and shows the app's alert dialogs: a background notice, a delete confirmation, the NFC
 * prompts and a reinstall OK/Cancel prompt. Only the two NFC dialogs are stored in the shared
 * static field, so dismissDialog can close them later; the rest are created and shown without a
 * reference being kept. Confirming a delete clears the repository counters on a background thread
 * before running the caller's callback.
 */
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
   * Holds only the most recently shown NFC dialog, and that dialog is the only one dismissDialog
   * can reach.
   */
  private static AlertDialog dialog;

  /**
   * The field is cleared after dismissing, so repeated calls do nothing.
   */
  public static void dismissDialog() {
    if (dialog != null) {
      dialog.dismiss();
      dialog = null;
    }
  }

  public static void showInfo(Context context) {
    final AlertDialog.Builder b = new AlertDialog.Builder(context, StyleRes.dialogTheme);
    b.setTitle(StringRes.dialog_background_title);
    b.setMessage(StringRes.dialog_background_message);
    b.setPositiveButton(android.R.string.ok, null);
    b.setCancelable(false);
    b.create().show();
  }

  /**
   * With a null action, confirming only clears the counters.
   */
  public static void showDeleteConfirmNoAction(Context context) {
    showDeleteConfirm(context, null);
  }

  /**
   * Unlike the other dialogs, this one uses the default theme instead of StyleRes.dialogTheme.
   */
  public static void showDeleteConfirm(Context context, Runnable resultAction) {
    new AlertDialog.Builder(context)
        .setTitle(StringRes.dialog_delete_title)
        .setMessage(StringRes.dialog_delete_message)
        .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
        })
        .setPositiveButton(StringRes.dialog_delete_button, (dialog, which) -> {
          // A fresh single-thread executor per confirmation keeps the repository call off the UI
          // thread. The callback also runs on this worker thread.
          final ExecutorService executor = Executors.newSingleThreadExecutor();
          executor.execute(() -> {
            final var rep = TransponderRepository.getInstance(context);
            rep.clearCounters();
            if (resultAction != null) {
              resultAction.run();
            }
          });
          // shutdown lets the submitted task finish and then lets the thread end, instead of
          // keeping the executor alive.
          executor.shutdown();
        })
        .create().show();
  }

  public static void showNfcSettings(Context context) {
    final AlertDialog.Builder b = new AlertDialog.Builder(context, StyleRes.dialogTheme);
    b.setTitle(StringRes.dialog_nfc_settings_title);
    b.setMessage(StringRes.dialog_nfc_settings_message);
    b.setCancelable(false);
    // The dialog cannot be cancelled, so the user leaves it only through this button, which opens
    // the system NFC settings screen.
    b.setPositiveButton(StringRes.dialog_nfc_settings_button, (dialog, which) -> context.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS)));
    dialog = b.create();
    dialog.show();
  }

  public static void showNoNfc(Context context) {
    final AlertDialog.Builder b = new AlertDialog.Builder(context, StyleRes.dialogTheme);
    b.setTitle(StringRes.dialog_no_nfc_title);
    b.setMessage(StringRes.dialog_no_nfc_message);
    // With no buttons and no cancel, this dialog closes only through dismissDialog.
    b.setCancelable(false);
    dialog = b.create();
    dialog.show();
  }

  public static void showOkCancel(Context context, Runnable resultAction) {
    final AlertDialog.Builder b = new AlertDialog.Builder(context, StyleRes.dialogTheme);
    b.setTitle(StringRes.dialog_reinstall_title);
    b.setMessage(StringRes.dialog_reinstall_message);
    // resultAction is run without a null check, so callers must pass one.
    b.setPositiveButton(android.R.string.ok, (dialog, which) -> resultAction.run());
    b.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel());
    b.create().show();
  }
}
