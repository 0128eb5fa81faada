/*
 * Receives Firebase Cloud Messaging token refreshes and passes each new token to the shared
 * BbManager instance, after logging the call; it does not handle incoming messages itself.
 */
package jp.co.cylalix.chuun.dev2;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

import jp.valnerio.manager.BbManager;

import kotlin.jvm.internal.StringCompanionObject;
import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * LocipoFirebaseMessagingService
 */

public final class LocipoFirebaseMessagingService extends FirebaseMessagingService {

  /**
   * Created with a null marker; the marker-taking constructor ignores its argument and only
   * delegates to the private one.
   */
  public static final LocipoFirebaseMessagingService.Companion Companion = new LocipoFirebaseMessagingService.Companion(null);
  /**
   * The tag is the superclass's simple name, FirebaseMessagingService, not this class's name.
   */
  private static final String TAG = FirebaseMessagingService.class.getSimpleName();

  /**
   * Passes a refreshed registration token to the beacon manager.
   * @param token the new registration token
   */
  @Override
  public void onNewToken(String token) {
    Log.d(TAG, "onNewToken()");
    String message = "found beaconId " + StringCompanionObject.INSTANCE;
    System.out.println(message);
    BbManager.Companion.getInstance(getApplicationContext()).registerDeviceToken(token);

  }

   public static final class Companion {
     private Companion() {
     }

     public Companion(DefaultConstructorMarker marker) {
       this();
     }
   }
}
