package app.logic;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import androidx.appcompat.app.b_2;

import com.quarono.transponderapp.db.TransponderRepository;

import java.util.concurrent.Executors;

public abstract class Dialogs {
  /**
   * Holds only the NFC dialogs, so dismissDialog closes those and nothing else.
   */
  private static androidx.appcompat.app.b_2 dialog;

  public static void dismissDialog() {
    if (dialog != null) {
      dialog.dismiss();
      dialog = null;
    }
  }

  public static void showInfo(Context context) {
    final b_2.a_2 b = new b_2.a_2(context, app.logic.StyleRes.a);
    b.q(StringRes.c);
    b.g(StringRes.d);
    b.m(android.R.string.ok, null);
    b.d(false);
    b.a().show();
  }

  public static void showDeleteConfirmNoAction(Context context) {
    showDeleteConfirm(context, null);
  }

  /**
   * Confirming clears the counters even when resultAction is null.
   */
  public static void showDeleteConfirm(Context context, Runnable resultAction) {
    new b_2.a_2(context)
        .q(StringRes.P)
        .g(StringRes.j)
        .j(android.R.string.cancel, (dialog, which) -> {
        })
        .m(StringRes.i, (dialog, which) -> {
          // The repository work runs off the calling thread. resultAction also runs on that
          // background thread, not the UI thread.
          Executors.newSingleThreadExecutor().execute(() -> {
            final var rep = TransponderRepository.getInstance(context);
            rep.clearCounters();
            if (resultAction != null) {
              resultAction.run();
            }
          });
        })
        .a().show();
  }

  public static void showNfcSettings(Context context) {
    final b_2.a_2 b = new b_2.a_2(context, app.logic.StyleRes.a);
    b.q(StringRes.J);
    b.g(StringRes.I);
    b.d(false);
    b.m(StringRes.H, (dialog, which) -> context.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS)));
    // Stored so dismissDialog can close it later.
    dialog = b.a();
    dialog.show();
  }

  public static void showNoNfc(Context context) {
    final b_2.a_2 b = new b_2.a_2(context, app.logic.StyleRes.a);
    b.q(StringRes.L);
    b.g(StringRes.K);
    b.d(false);
    dialog = b.a();
    dialog.show();
  }

  public static void showOkCancel(Context context, Runnable resultAction) {
    final b_2.a_2 b = new b_2.a_2(context, app.logic.StyleRes.a);
    b.q(StringRes.O);
    b.g(StringRes.N);
    // resultAction is run with no null check, so it must not be null.
    b.m(android.R.string.ok, (dialog, which) -> resultAction.run());
    b.j(android.R.string.cancel, (dialog, which) -> dialog.cancel());
    b.a().show();
  }
}
