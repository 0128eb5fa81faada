/*
 * Hosts the Flutter UI and connects it to the beacon manager and to window-level settings. When
 * the engine is configured, the activity requests notification and location permissions, keeps the
 * engine in a field, a static field and the engine cache, and binds method channels.
 * "excludeSystemNavigation" turns a list of left/top/right/bottom maps into system gesture
 * exclusion rectangles. "preventRecord" sets a flag that applySecureFlag writes to the window on
 * each change and on each resume. When the activity is destroyed, it lets go of its plugin in the
 * shared holder and starts ValnerioService.
 */
package jp.co.cylalix.chuun.dev2;

import android.content.Intent;
import android.graphics.Rect;
import android.location.Location;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import valnerio.ValnerioActivityHolder;
import valnerio.ValnerioPlugin;

import com.google.gson.Gson;

import model.BbErrorCode;

import kotlin.collections.CollectionsKt;

import event.BeaconContent;
import event.BbBeaconDetectedEvent;
import event.BbBeaconRegionDetectedEvent;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.valnerio.manager.BbManager;
import jp.valnerio.manager.BeaconEventListener;
import jp.co.cylalix.chuun.dev2.service.ValnerioService;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.DefaultConstructorMarker;

import registry.ActivityRegistry;

/**
 * Receives beacon events and forwards each found or exit content item to Flutter as JSON on the
 * "valnerio" channel.
 */
public final class MainActivity extends FlutterActivity implements BeaconEventListener {
  /**
   * Whether screen capture is blocked while a video player is open.
   */
  private boolean preventVideoRecording;

  /**
   * Created in configureFlutterEngine; onDestroy passes this same instance to clearActivity.
   */
  private ValnerioPlugin valnerioPlugin;
  /**
   * Set in configureFlutterEngine; both beacon callbacks build their channel from it, so it must
   * be set before any beacon event arrives.
   */
  private FlutterEngine engine;
  private BbManager bbManager;
  /**
   * Static copy of the most recently configured engine, written through Companion.setCachedEngine.
   */
  public static FlutterEngine cachedEngine;
  public static final Companion Companion = new Companion(null);
  /**
   * Code 1 covers the notification request with or without fine location; code 2 is used only when
   * background location is requested.
   */
  private static final int REQUEST_CODE_FOREGROUND = 1;
  private static final int REQUEST_CODE_BACKGROUND = 2;

  /**
   * Writes preventVideoRecording to the window. 8192 is the window's secure flag, so setting it
   * blocks screenshots and screen recording of this activity, and clearing it allows them again.
   */
  private final void applySecureFlag() {
    if (this.preventVideoRecording) {
      this.getWindow().setFlags(8192, 8192);
      System.out.println("prevent video set flag");
    } else {
      this.getWindow().clearFlags(8192);
      System.out.println("prevent video clear flag");
    }
  }

  /**
   * Same routing as handleExcludeNavigationCall; this is the handler that stays on the channel,
   * because it is registered last.
   */
  private static final void onExcludeNavigationCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
    if ("setSystemGestureExclusionRects".equals(call.method)) {
      activity.applyGestureExclusionRects(call, result);
    } else {
      result.notImplemented();
    }
  }

  /**
   * Same mapping as handlePreventRecordCall: open_video_player sets the flag to true and
   * close_video_player sets it to false. Any other name returns not implemented and leaves the
   * flag unchanged.
   */
  private static final void onPreventRecordCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
    boolean open;
    if ("open_video_player".equals(call.method)) {
      open = true;
    } else {
      if (!"close_video_player".equals(call.method)) {
        result.notImplemented();
        return;
      }
      open = false;
    }
    activity.preventVideoRecording = open;
    activity.applySecureFlag();
    result.success(null);
  }

  /**
   * Accepts only a List argument; anything else, including null, gets the inputTypeError reply.
   * Element types are checked only when toRects reads them. An element that is not a map, or a
   * value that is not an Integer, raises ClassCastException, which is rethrown as
   * IllegalStateException. A missing key's IllegalStateException passes through uncaught.
   */
  private final void applyGestureExclusionRects(MethodCall call, MethodChannel.Result result) {
    try {
      Object arguments = call.arguments;
      if (!(arguments instanceof List)) {
        arguments = null;
      }

      List rects = (List) arguments;
      if (rects != null) {
        this.setGestureExclusionRects(this.toRects(rects));
        result.success(null);
      } else {
        result.error("inputTypeError", "Input type is incorrect. Ensure that a List<Map<String, int>> is passed as the input for SystemGestureExclusionRects.setSystemGestureExclusionRects.", null);
      }
    } catch (ClassCastException e) {
      throw new IllegalStateException(("Something went wrong: " + e).toString());
    }
  }

  /**
   * Converts each map, in order, into a Rect built from its left, top, right and bottom entries.
   * The first map missing any key stops the whole conversion with an exception that names its
   * zero-based index. Example: [{left: 0, top: 0, right: 48, bottom: 800}] gives one Rect(0, 0,
   * 48, 800), and an empty list gives an empty list.
   */
  private final List<Rect> toRects(List<? extends Map<String, Integer>> maps) {
    // Preallocates to the list's size; 10 is only the fallback for iterables that are not
    // collections.
    Collection<Rect> rects = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(maps, 10));
    int index = 0;

    for (Iterator<? extends Map<String, Integer>> iterator = maps.iterator(); iterator.hasNext(); ++index) {
      Map<String, Integer> map = iterator.next();
      Integer value = map.get("left");
      int left;
      if (value != null) {
        left = value.intValue();
      } else {
        String message = ("rect at index " + index + " doesn't contain 'left' property").toString();
        throw new IllegalStateException(message);
      }

      value = map.get("top");
      int top;
      if (value != null) {
        top = value.intValue();
      } else {
        String message = ("rect at index " + index + " doesn't contain 'top' property").toString();
        throw new IllegalStateException(message);
      }

      value = map.get("right");
      int right;
      if (value != null) {
        right = value.intValue();
      } else {
        String message = ("rect at index " + index + " doesn't contain 'right' property").toString();
        throw new IllegalStateException(message);
      }

      value = map.get("bottom");
      int bottom;
      if (value != null) {
        bottom = value.intValue();
      } else {
        String message = ("rect at index " + index + " doesn't contain 'bottom' property").toString();
        throw new IllegalStateException(message);
      }

      Rect rect = new Rect(left, top, right, bottom);
      rects.add(rect);
    }

    return (List<Rect>) rects;
  }

  /**
   * Binds the channel to handleExcludeNavigationCall; the lambda captures this activity so the
   * static handler can reach its window.
   */
  private final void registerExcludeNavigationChannel(FlutterEngine flutterEngine) {
    MainActivity activity = this;
    MethodChannel channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "excludeSystemNavigation");
    channel.setMethodCallHandler((call, result) -> handleExcludeNavigationCall(activity, call, result));
  }

  private static final void handleExcludeNavigationCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
    if ("setSystemGestureExclusionRects".equals(call.method)) {
      activity.applyGestureExclusionRects(call, result);
    } else {
      result.notImplemented();
    }
  }

  /**
   * Binds the channel to handlePreventRecordCall and captures this activity for the static
   * handler.
   */
  private final void registerPreventRecordChannel(FlutterEngine flutterEngine) {
    MainActivity activity = this;
    MethodChannel channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "preventRecord");
    channel.setMethodCallHandler((call, result) -> handlePreventRecordCall(activity, call, result));
  }

  /**
   * Stores the requested state before applying it, so a later onResume applies the same flag
   * again.
   */
  private static final void handlePreventRecordCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
    boolean open;
    if ("open_video_player".equals(call.method)) {
      open = true;
    } else {
      if (!"close_video_player".equals(call.method)) {
        result.notImplemented();
        return;
      }
      open = false;
    }
    activity.preventVideoRecording = open;
    activity.applySecureFlag();
    result.success(null);
  }

  /**
   * Sets the rectangles on the decor view so they apply to the whole window rather than to one
   * child view; each call replaces the previous list.
   */
  private final void setGestureExclusionRects(List<Rect> rects) {
    ViewCompat.setSystemGestureExclusionRects(this.getActivity().getWindow().getDecorView(), rects);
  }

  /**
   *
   * mainでパーミッション設定
   *
   */
  public final void checkBeaconPermissions() {
    System.out.println("beacon check Android");

    // BBKのライブラリ
    this.bbManager = BbManager.Companion.getInstance(getApplicationContext());

    // Notification permission is requested every time, without a prior check, in the same request
    // as the location permission: an activity has one permission request at a time, and a second
    // call while the first is open is cancelled.
    String[] permissions = {"android.permission.POST_NOTIFICATIONS"};
    // Example: fine location granted, manager not using foreground location, API 30, background
    // location not yet granted gives notification plus background location with code 2. Fine
    // location not granted gives notification plus fine location with code 1. Every other case
    // asks for notification alone with code 1.
    int requestCode = REQUEST_CODE_FOREGROUND;
    BbManager manager = this.bbManager;

    // Only one location permission is requested. Fine location is requested while it is not
    // granted, since the system refuses background location without it. Once it is granted and the
    // manager does not use foreground location, background location is requested, only on API 29
    // and above. A result of 0 means granted.
    boolean fineLocationGranted = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == 0;
    if (manager.usesForegroundLocation() || !fineLocationGranted) {
      if (!fineLocationGranted) {
        permissions = new String[]{"android.permission.POST_NOTIFICATIONS", "android.permission.ACCESS_FINE_LOCATION"};
      }
    } else if (Build.VERSION.SDK_INT >= 29) {

      if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_BACKGROUND_LOCATION") != 0) {
        permissions = new String[]{"android.permission.POST_NOTIFICATIONS", "android.permission.ACCESS_BACKGROUND_LOCATION"};
        requestCode = REQUEST_CODE_BACKGROUND;
      }
    }
    // The request is sent on every call, even when every permission in the array is already
    // granted.
    ActivityCompat.requestPermissions(this, permissions, requestCode);

    System.out.println("beacon check Android");
  }

  @Override
  public void onLocationUpdated(Location location) {
    String message = "bb ValnerioService updateLocation main: " + location;
    System.out.println(message);
  }

  @Override
  public void configureFlutterEngine(FlutterEngine flutterEngine) {
    super.configureFlutterEngine(flutterEngine);
    // Runs first, so bbManager is obtained and permissions are requested before the plugin and
    // channels are set up.
    checkBeaconPermissions();

    this.valnerioPlugin = new ValnerioPlugin();

    // Initialize ValnerioPlugin
    ValnerioActivityHolder.instance.setActivity(this.valnerioPlugin);

    // Must be assigned before beacon callbacks, which read it.
    engine = flutterEngine;

    // The engine is also kept in the static field and in FlutterEngineCache under
    // "ENGINE_ID_valnerio". Each configure overwrites both.
    Companion.setCachedEngine(flutterEngine);

    FlutterEngineCache.getInstance().put("ENGINE_ID_valnerio", flutterEngine);
    ActivityRegistry.register(this);

    // Both handlers set here are replaced at the end of this method. A messenger keeps one handler
    // per channel name, and the later handlers behave the same way.
    registerExcludeNavigationChannel(flutterEngine);
    registerPreventRecordChannel(flutterEngine);
    // Register the plugin
    valnerioPlugin.setFlutterEngine(flutterEngine);
    valnerioPlugin.registerMethodChannel(
      flutterEngine,
      this.getApplicationContext(),
      this,
      this
    );

    MainActivity activity = this;
    // The last registration for each name wins, so onExcludeNavigationCall and onPreventRecordCall
    // are the handlers that Dart calls reach.
    new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "excludeSystemNavigation").setMethodCallHandler((call, result) -> onExcludeNavigationCall(activity, call, result));
    new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "preventRecord").setMethodCallHandler((call, result) -> onPreventRecordCall(activity, call, result));
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The plugin held for this activity is let go; ValnerioService then uses a new one.
    ValnerioActivityHolder.instance.clearActivity(this.valnerioPlugin);
    // Destroying the activity starts ValnerioService.
    Intent intent = new Intent(this, ValnerioService.class);
    startService(intent);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Applies the stored flag again each time the activity returns to the foreground, so the
    // window matches the last open or close call.
    this.applySecureFlag();
  }

  @Override
  public void onBeaconsRanged(long expire, int periodSec, List<BbBeaconDetectedEvent> groups, List<BbBeaconRegionDetectedEvent> userGroups, List<BeaconContent> contents, Map<String, String> attributes) {
    // A new channel object on the stored engine's messenger is made for each callback. Only
    // contents is forwarded: each item becomes one beacon_found_info call with its Gson JSON
    // string, and an empty list sends nothing.
    MethodChannel channel = new MethodChannel(this.engine.getDartExecutor().getBinaryMessenger(), "valnerio");
    Iterator<BeaconContent> iterator = contents.iterator();

    while (iterator.hasNext()) {
      BeaconContent content = iterator.next();
      channel.invokeMethod("beacon_found_info", new Gson().toJson(content));
    }

  }

  @Override
  public void onError(BbErrorCode code, String message) {
    String text = "notification beacon main " + message;
    System.out.println(text);
  }

  @Override
  public void onBeaconsDetected(long expire, List<BbBeaconDetectedEvent> groups, List<BbBeaconRegionDetectedEvent> userGroups, List<BeaconContent> contents) {
    // Same pattern as onBeaconsRanged but with beacon_exit_info; each JSON string is also printed.
    MethodChannel channel = new MethodChannel(this.engine.getDartExecutor().getBinaryMessenger(), "valnerio");
    Iterator<BeaconContent> iterator = contents.iterator();

    while (iterator.hasNext()) {
      BeaconContent content = iterator.next();
      String json = new Gson().toJson(content);

      channel.invokeMethod("beacon_exit_info", json);

      System.out.println("found beaconId content details: " + json);
    }

  }

  /**
   * Holds only the cached-engine setter; the marker constructor ignores its argument.
   */
  public static final class Companion {
    private Companion() {
    }

    public Companion(DefaultConstructorMarker marker) {
      this();
    }

    /**
     * Overwrites any earlier engine with the one passed in.
     */
    public final void setCachedEngine(FlutterEngine engine) {
      MainActivity.cachedEngine = engine;
    }
  }
}
