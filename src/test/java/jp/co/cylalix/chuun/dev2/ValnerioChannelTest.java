/*
 * Tests of the valnerio method channel. Each test resets the harness, sets up MainActivity and
 * calls the cached engine's messenger as Dart would. init_beacon_sdk is checked end to end: the
 * stored API key, the services it starts (run through AppHarness.startServices), the scheduled
 * work, the auth status, and the rows fetched from the test web API into the SQLite database.
 * Other tests cover a missing key, agreeing to the terms before monitoring starts, token
 * registration, argument checks, logs sent to Flutter, and an unknown key. Services created
 * through startServices are gathered in created and destroyed after every test.
 */
package jp.co.cylalix.chuun.dev2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import androidx.work.WorkInfo;

import app.beacon.log.AppStateHolder;
import app.beacon.log.DeviceStore;
import app.geo.config.BeaconConfig;
import core.AppInitializer;
import io.flutter.plugin.common.BinaryMessenger;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.cylalix.chuun.AppHarness;
import jp.co.cylalix.chuun.R;
import jp.co.cylalix.chuun.dev2.service.ValnerioService;
import jp.valnerio.manager.BbManager;
import jp.valnerio.manager.BeaconEventListener;
import jp.valnerio.service.BleScanService;
import model.BbErrorCode;
import storage.ApiKeyStore;
import valnerio.ValnerioPlugin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ValnerioChannelTest {
    /**
     * The key the successful inits use; the unknown-key test sets a different one.
     */
    private static final String KEY = "demo-api-key";
    private Application app;
    private BinaryMessenger dart;
    /**
     * Controllers of the services startServices created during one test, by class, so tearDown can
     * destroy each of them.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> created = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        app = (Application) AppHarness.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        dart = MainActivity.cachedEngine.getDartExecutor().getBinaryMessenger();
    }

    /** Stops the services' timers so that they do not scan into later tests. */
    @After
    public void tearDown() {
        created.values().forEach(ServiceController::destroy);
    }

    private BinaryMessenger.Reply call(String method, Object args) {
        return dart.callFromDart("valnerio", method, args);
    }

    @Test
    public void initBeaconSdkStartsMonitoringAndPeriodicRefresh() throws Exception {
        assertEquals("success", call("init_beacon_sdk", Map.of("apiKey", KEY)).kind);
        BbManager bb = BbManager.getInstance(app);
        assertEquals(KEY, new ApiKeyStore(app).getApiKey());
        assertEquals(KEY, DeviceStore.INSTANCE.getInstance().getDeviceInfo().getApiKey());
        assertTrue(bb.usesForegroundLocation() && !bb.notificationText.isEmpty() && bb.notificationIcon == R.mipmap.ic_launcher);
        // Creates and starts each queued service and returns the last intent each got, by class
        // name, so the scan service's extras can be checked.
        Map<String, Intent> started = AppHarness.startServices(app, created);
        assertTrue(started.containsKey(ValnerioService.class.getName()));
        Intent scan = started.get(BleScanService.class.getName());
        assertTrue(scan.getBooleanExtra("key.bb.isForeground", false));
        assertEquals(bb.notificationIcon, scan.getIntExtra("key.bb.notification.res.id", 0));
        assertEquals(bb.notificationTitle, scan.getStringExtra("key.bb.notification.title"));
        assertEquals(bb.notificationText, scan.getStringExtra("key.bb.notification.message"));
        // Describes each work by its tags plus the repeat interval, or nothing for one-time work.
        // Compared as a set, so the order of scheduling does not matter.
        Set<String> works = new HashSet<>();
        for (WorkInfo w : AppHarness.works(app)) {
            works.add(w.getTags() + " " + (w.getPeriodicityInfo() == null ? "" : w.getPeriodicityInfo().getRepeatIntervalMillis()));
        }
        assertEquals(Set.of("[jp.valnerio.worker.api.periodic.PeriodicWorker] " + BeaconConfig.getQuarterHourMs(),
                "[jp.valnerio.worker.api.userstatus.UserStatusWorker] ", "[jp.valnerio.worker.api.log.SendLogWorker] "), works);
        // 1 after a successful init; the unknown-key test expects 0.
        assertEquals(1, AppStateHolder.getInstance().getLocationInfo().getAuthStatus());
        // The user id stored for the device must be the newest device the test API registered
        // under this key.
        assertEquals(AppHarness.api().newestDevice(KEY), DeviceStore.INSTANCE.getInstance().getDeviceInfo().getUserId());
        SQLiteDatabase db = AppInitializer.getHelper(AppInitializer.Companion.getInstance()).getReadableDatabase();
        String rows = "";
        // Counts rows with ids 1, 2, 3 or 10 in each table and joins the counts, each followed by
        // a space. The expected 3 1 2 1 3 means three TargetBeaconInfo rows, one GeofenceInfo, two
        // BeaconGroup, one UserGroup and three Contents.
        for (String table : new String[] {"TargetBeaconInfo", "GeofenceInfo", "BeaconGroup", "UserGroup", "Contents"}) {
            rows += DatabaseUtils.queryNumEntries(db, table, "_id IN (1, 2, 3, 10)") + " "; // the stand-in's rows (ids it assigns later are higher)
        }
        assertEquals("3 1 2 1 3 ", rows);
    }

    @Test
    public void noApiKeyStartsNothing() throws Exception {
        // A call without apiKey replies with an error code. The empty-key call's reply is not
        // checked, and ValnerioService is started directly, outside created. No service start may
        // be queued and no work scheduled afterwards.
        assertEquals("error", call("init_beacon_sdk", Map.of()).code);
        call("init_beacon_sdk", Map.of("apiKey", ""));
        Robolectric.buildService(ValnerioService.class).create().startCommand(0, 1);
        assertEquals(Map.of(), AppHarness.startServices(app, created));
        assertEquals(List.of(), AppHarness.works(app));
    }

    @Test
    public void startMonitoringOnlyOnceTermsAgreed() {
        call("init_beacon_sdk", Map.of("apiKey", KEY));
        // Drops the starts init queued, so only what start_monitoring starts is seen. Before
        // agreement it replies notImplemented and starts nothing; after confirm_terms_of_use and a
        // stored agreement time it starts BleScanService.
        shadowOf(app).clearStartedServices();
        assertEquals("notImplemented", call("start_monitoring", null).kind);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("success", call("confirm_terms_of_use", Map.of("ignoreIfAgreed", true, "showNoAgree", true, "needScrollToAgree", false, "scrollMessage", "")).kind);
        DeviceStore.INSTANCE.getInstance().commitUserAgreed(System.currentTimeMillis());
        assertEquals("success", call("start_monitoring", null).kind);
        assertEquals(BleScanService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void fcmTokensAreRegisteredForTheDevice() throws Exception {
        call("init_beacon_sdk", Map.of("apiKey", KEY));
        AppHarness.startServices(app, created);
        assertEquals("success", call("register_fcm_token", Map.of("fcmToken", "t1")).kind);
        // The second token arrives through the messaging service's onNewToken. The test API must
        // list both tokens, in order, under the device's user id.
        Robolectric.buildService(LocipoFirebaseMessagingService.class).create().get().onNewToken("t2");
        assertEquals(List.of("t1", "t2"), AppHarness.api().tokens(DeviceStore.INSTANCE.getInstance().getDeviceInfo().getUserId()));
    }

    @Test
    public void termsWithAnArgumentMissingAndUnknownMethodsAreRefused() {
        String[] names = {"ignoreIfAgreed", "showNoAgree", "needScrollToAgree", "scrollMessage"};
        for (String missing : names) {
            // Each pass begins with all four arguments, removes one, and names the removed one in
            // the assertion message.
            Map<String, Object> args = new HashMap<>(Map.of(names[0], true, names[1], true, names[2], true, names[3], "s"));
            args.remove(missing);
            assertEquals(missing, "ArgumentError", call("confirm_terms_of_use", args).code);
        }
        assertEquals("notImplemented", call("unknown", null).kind);
    }

    @Test
    public void sendLogToFlutterGoesThroughCachedEngine() {
        new ValnerioPlugin().sendLogToFlutter("hi");
        // The log string must reach Dart as one log_callback message on the valnerio channel.
        assertEquals("[valnerio log_callback \"hi\"]", dart.getMessagesToDart().toString());
    }

    @Test
    public void unknownApiKeyIsReportedAndNotAuthorised() throws Exception {
        BbManager bb = BbManager.getInstance(app);
        bb.setApiKey("unknown-key");
        List<Object> errors = new ArrayList<>();
        // A dynamic proxy implementing BeaconEventListener. It records the first argument of each
        // onError call and returns null for every method.
        bb.listener = (BeaconEventListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {BeaconEventListener.class},
                (proxy, method, a) -> method.getName().equals("onError") && errors.add(a[0]) ? null : null);
        // A refresh with the unknown key must report exactly one authentication error, leave the
        // auth status at 0 and schedule no work.
        bb.refresh(false);
        assertEquals(List.of(BbErrorCode.BB_ERROR_AUTHENTICATION), errors);
        assertEquals(0, AppStateHolder.getInstance().getLocationInfo().getAuthStatus());
        assertEquals(List.of(), AppHarness.works(app));
    }
}
