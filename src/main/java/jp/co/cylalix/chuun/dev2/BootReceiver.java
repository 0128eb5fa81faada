package jp.co.cylalix.chuun.dev2;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.text.StringsKt;

/**
 * Handles boot broadcasts. A null intent yields a null action, which is passed to the matcher
 * instead of being dereferenced.
 */
public final class BootReceiver extends BroadcastReceiver {

  /**
   * Called when the BroadcastReceiver is receiving an Intent broadcast.
   * @param context the context in which the receiver is running
   * @param intent intent
   */
  @Override
  @SuppressLint("WakelockTimeout")
  public void onReceive(Context context, Intent intent) {
    // The boot actions are only matched; no further work is done for either of them.
    if (!StringsKt.equals((intent != null ? intent.getAction() : null), "android.intent.action.BOOT_COMPLETED", false)) {
      // The result of this quick-boot check is discarded.
      StringsKt.equals((intent != null ? intent.getAction() : null), "android.intent.action.QUICKBOOT_POWERON", false);
    }
  }


}
