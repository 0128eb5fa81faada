/*
 * Robolectric tests of MainActivity, each starting from AppHarness.reset. start() builds the
 * activity and collects the permissions it requested. The tests check the order of those requests,
 * the engine cached under ENGINE_ID_valnerio, two Dart channels (gesture exclusion rects and
 * screen-record prevention), how beacon callbacks are named toward Dart, and which service destroy
 * starts. Channel calls go through the cached engine's messenger, and replies are checked by kind,
 * code or message.
 */
package jp.co.cylalix.chuun.dev2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.view.WindowManager;

import event.BeaconContent;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.BinaryMessenger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.cylalix.chuun.AppHarness;
import jp.co.cylalix.chuun.dev2.service.ValnerioService;
import jp.valnerio.manager.BbManager;
import valnerio.ValnerioPlugin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Short names for the two permissions and for the channel and method names the tests repeat.
     */
    private static final String NOTIFY = "android.permission.POST_NOTIFICATIONS", FINE = "android.permission.ACCESS_FINE_LOCATION";
    private static final String EX = "excludeSystemNavigation", SET = "setSystemGestureExclusionRects", PR = "preventRecord";
    private Application app;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        app = (Application) AppHarness.reset();
    }

    /** Starts MainActivity; returns the permissions it asked the system for. */
    private List<String> start() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        List<String> asked = new ArrayList<>();
        // Each permission request shows up as a started activity intent that carries the requested
        // names in the REQUEST_PERMISSIONS_NAMES extra. Draining them in order therefore gives the
        // request order.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            asked.addAll(List.of(i.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));
        }
        return asked;
    }

    private BinaryMessenger.Reply call(String channel, String method, Object args) {
        return MainActivity.cachedEngine.getDartExecutor().getBinaryMessenger().callFromDart(channel, method, args);
    }

    private boolean secure() {
        // True while the FLAG_SECURE bit is set in the window's attribute flags.
        return (main.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    @Test
    public void startAsksPermissionsAndCachesEngine() {
        assertEquals(List.of(NOTIFY, FINE), start());
        assertSame(main.get().getFlutterEngine(), MainActivity.cachedEngine);
        assertSame(MainActivity.cachedEngine, FlutterEngineCache.getInstance().get("ENGINE_ID_valnerio"));
    }

    /** Background location is only asked for on top of fine location, as the system grants it. */
    @Test
    public void backgroundLocationIsAskedOnceFineLocationIsGranted() {
        // Fine location is granted before the activity starts, so the second request in the
        // expected list changes from fine to background location.
        shadowOf(app).grantPermissions(FINE);
        assertEquals(List.of(NOTIFY, "android.permission.ACCESS_BACKGROUND_LOCATION"), start());
    }

    @Test
    public void foregroundLocationAsksFineLocationUnlessGranted() {
        // With a notification title set, the first start asks for notifications and fine location.
        // A second start, built after fine is granted, asks only for notifications.
        BbManager.getInstance(app).notificationTitle = "scan";
        assertEquals(List.of(NOTIFY, FINE), start());
        shadowOf(app).grantPermissions(FINE);
        assertEquals(List.of(NOTIFY), start());
    }

    @Test
    public void gestureExclusionRects() {
        start();
        // A list of such maps sets the decor view's exclusion rect (1, 2, 30, 40). A bare map is
        // refused with inputTypeError. A second rect without top is reported with its zero-based
        // index, 1.
        Map<String, Integer> rect = Map.of("left", 1, "top", 2, "right", 30, "bottom", 40);
        assertEquals("success", call(EX, SET, List.of(rect)).kind);
        assertEquals(List.of(new Rect(1, 2, 30, 40)), main.get().getWindow().getDecorView().getSystemGestureExclusionRects());
        assertEquals("inputTypeError", call(EX, SET, rect).code);
        assertEquals("rect at index 1 doesn't contain 'top' property",
                call(EX, SET, List.of(rect, Map.of("left", 1, "right", 3, "bottom", 4))).message);
        assertEquals("notImplemented", call(EX, "other", null).kind);
    }

    @Test
    public void preventRecordSetsSecureFlagAgainOnResume() {
        start();
        assertEquals("success", call(PR, "open_video_player", null).kind);
        assertEquals(true, secure());
        // The flag is cleared by hand and then pause and resume run. The flag is back, so resume
        // reapplies it while the player is open. An unknown method leaves it set, and
        // close_video_player clears it.
        main.get().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        main.pause().resume();
        assertEquals(true, secure());
        assertEquals("notImplemented", call(PR, "other", null).kind);
        assertEquals(true, secure());
        assertEquals("success", call(PR, "close_video_player", null).kind);
        assertEquals(false, secure());
    }

    /** Found contents reach Dart as beacon_found_info, exits (onBeaconsDetected) as beacon_exit_info. */
    @Test
    public void beaconExitsReachDartUnderTheExitName() {
        start();
        // One content list is passed through the plugin's onBeaconsDetected, the activity's
        // onBeaconsDetected and onBeaconsRanged, in that order, which the expected method list
        // mirrors.
        List<BeaconContent> contents = List.of(new BeaconContent(3, 1, 0, "t", "m", "", "", ""));
        new ValnerioPlugin().onBeaconsDetected(0, null, null, contents);
        main.get().onBeaconsDetected(0, null, null, contents);
        main.get().onBeaconsRanged(0, 1, null, null, contents, null);
        List<String> methods = new ArrayList<>();
        MainActivity.cachedEngine.getDartExecutor().getBinaryMessenger().getMessagesToDart().forEach(m -> methods.add(m.method));
        assertEquals(List.of("beacon_exit_info", "beacon_exit_info", "beacon_found_info"), methods);
    }

    @Test
    public void destroyStartsValnerioService() {
        start();
        // Clears the services startup may have started, so the next queued start is the one
        // destroy triggers.
        shadowOf(app).clearStartedServices();
        main.pause().stop().destroy();
        assertEquals(ValnerioService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
