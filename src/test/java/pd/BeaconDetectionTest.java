/*
 * Robolectric tests of beacon detection: the BLE scan service, BeaconScanner's handling of
 * sightings, wildcard beacon lookup and GeoDao's beacon queries, plus one run from MainActivity's
 * Dart channel to a notification and logs. authorised() sets the key, refreshes so the target
 * beacons are stored, and installs a listener that writes one line per error, ranged or detected
 * event into heard. heard is synchronized because scanner callbacks can arrive on other threads.
 * Tests call processScanResult, flushPending and updateState on the scanner directly to push
 * sightings and state changes through without waiting for its timers, and every started service is
 * destroyed in tearDown.
 */
package pd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.testing.TestWorkerBuilder;

import app.beacon.log.AppStateHolder;
import app.beacon.log.DeviceStore;
import app.beacon.log.GeoDao;
import app.beacon.log.LogStore;
import entity.BeaconLogEntry;
import event.BbBeaconDetectedEvent;
import event.BbBeaconRegionDetectedEvent;
import event.BeaconContent;
import input.BeaconInput;
import io.flutter.plugin.common.BinaryMessenger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import jp.co.cylalix.chuun.AppHarness;
import jp.co.cylalix.chuun.dev2.MainActivity;
import jp.valnerio.activity.BbPopupActivity;
import jp.valnerio.manager.BbManager;
import jp.valnerio.manager.BeaconEventListener;
import jp.valnerio.service.BleScanService;
import jp.valnerio.worker.api.wildcardbeacon.WildcardBeaconWorker;
import model.BbErrorCode;
import model.BeaconCategory;
import model.TriggerEvent;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import scan.BeaconErrorKey;
import scan.BeaconInputKey;

@RunWith(RobolectricTestRunner.class)
public class BeaconDetectionTest {
    /**
     * The uuid of the listed beacons used here; major 100 with minor 1 or 2 selects a beacon.
     */
    private static final String UUID = "B9407F30-F5F8-466E-AFF9-25556B57FE6D";
    /**
     * A uuid the stored data lists as a wildcard, whose beacons are looked up from the API on
     * first sighting.
     */
    private static final String WILDCARD = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";
    /**
     * The heard line for a refused start: the error code, a space, then the message.
     */
    private static final String REFUSAL = "BB_ERROR_PERMISSION_DENIED Permission denied (ACCESS_FINE_LOCATION)";
    private Context ctx;
    /**
     * Filled from listener callbacks that may run off the test thread, so reads and writes go
     * through one lock.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<>());

    /**
     * Keyed by service class so a test can reach or remove one service; tearDown destroys whatever
     * is left.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        ctx = AppHarness.reset();
    }

    /** Stops the scan timers so that they do not scan into later tests. */
    @After
    public void tearDown() {
        services.values().forEach(ServiceController::destroy);
    }

    private BbManager authorised() throws Exception {
        BbManager manager = BbManager.getInstance(ctx);
        manager.setApiKey("demo-api-key");
        // The refresh stores the target beacons that the scanner matches sightings against.
        manager.refresh(false);
        manager.listener = new BeaconEventListener() {
            public void onError(BbErrorCode code, String message) {
                heard.add(code + " " + message);
            }

            public void onBeaconsRanged(long t, int v, List<BbBeaconDetectedEvent> b, List<BbBeaconRegionDetectedEvent> r, List<BeaconContent> c, Map<String, String> m) {
                // Records the first beacon's id, the content ids in order and the metadata map, so
                // a single string comparison checks all three.
                heard.add("ranged " + b.get(0).getBeaconId() + " " + titles(c) + " " + m);
            }

            public void onBeaconsDetected(long t, List<BbBeaconDetectedEvent> b, List<BbBeaconRegionDetectedEvent> r, List<BeaconContent> c) {
                heard.add("detected " + b.get(0).getBeaconId() + " " + titles(c));
            }

            public void onLocationUpdated(Location location) {
            }
        };
        return manager;
    }

    private boolean scanning() {
        // Scanning means at least one scan callback is registered with the shadow LE scanner.
        return !shadowOf(AppHarness.adapter(ctx).getBluetoothLeScanner()).getScanCallbacks().isEmpty();
    }

    private static String titles(List<BeaconContent> contents) {
        List<Long> ids = new ArrayList<>();
        contents.forEach(c -> ids.add(c.getContentId()));
        return ids.toString();
    }

    private void scan(String uuid, int major, int minor, String address) {
        ScanResult r = AppHarness.ibeacon(ctx, uuid, major, minor, -60, address);
        // Takes the manufacturer data under id 0x4C from the built record and passes device, rssi
        // and those bytes straight to the scanner, skipping the scan callback.
        BeaconScanner.Companion.getInstance(ctx).processScanResult(r.getDevice(), r.getRssi(), r.getScanRecord().getManufacturerSpecificData(0x4C));
    }

    /** The whole path from the app's start: advertisement → scan callback → ENTER → notification, logs and a message to Dart. */
    @Test
    public void advertisementOfListedBeaconReachesDartAsContent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Setting up the activity creates the cached engine whose messenger the test talks
        // through.
        Robolectric.buildActivity(MainActivity.class).setup();
        BinaryMessenger dart = MainActivity.cachedEngine.getDartExecutor().getBinaryMessenger();
        // The same channel call the app makes to set the API key and start the SDK.
        dart.callFromDart("valnerio", "init_beacon_sdk", Collections.singletonMap("apiKey", "demo-api-key"));
        // Terms are marked agreed before monitoring starts.
        DeviceStore.INSTANCE.getInstance().commitUserAgreed(System.currentTimeMillis());
        dart.callFromDart("valnerio", "start_monitoring", null);
        AppHarness.startServices(app, services);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // the scan service's foreground notification goes to a channel that exists
        assertNotNull(nm.getNotificationChannel(shadowOf(services.get(BleScanService.class).get()).getLastForegroundNotification().getChannelId()));
        // the first scan starts once the state has rested scanIntervalSec + restartThresholdSec (15 s)
        AppHarness.await("the scan", 25_000, this::scanning);

        // deliver reports how many scan callbacks received the result; exactly one must.
        assertEquals(1, AppHarness.deliver(ctx, AppHarness.ibeacon(ctx, UUID, 100, 1, -60, "AA:BB:CC:DD:EE:10")));
        AppHarness.await("a message to Dart", 5000, () -> !dart.getMessagesToDart().isEmpty());

        List<BinaryMessenger.Message> sent = dart.getMessagesToDart();
        assertEquals("beacon_found_info", sent.get(0).method);
        // The message to Dart carries content 1, the content of beacon 1 on entry.
        assertEquals(1, new JSONObject((String) sent.get(0).arguments).getLong("contentId"));
        assertTrue(shadowOf(nm).getAllNotifications().stream()
                .anyMatch(n -> "ようこそ".equals(n.extras.getString("android.title"))));
        // One second ahead so logs written during the current second are included.
        long now = System.currentTimeMillis() / 1000 + 1;
        BeaconLogEntry log = LogStore.getInstance().getBeaconLogs(now, 10).get(0);
        assertEquals(1, log.getBeaconId());
        assertEquals(TriggerEvent.ENTER.getValue(), log.getEventKind());
        // One entry produces two contents logs for the same beacon.
        assertEquals(2, LogStore.getInstance().getContentsLogs(now, 10).size());
    }

    @Test
    public void scanServiceReportsMissingPermissionAndScanFailures() throws Exception {
        BbManager manager = authorised();
        AppStateHolder.getInstance().updateLocationInfo(null, null, null, null, null, null, null, null, null, null, 0L, null, null, null, null, null, null, null, null, null);
        // startCommand(0, 1) passes flags 0 and start id 1.
        services.put(BleScanService.class, Robolectric.buildService(BleScanService.class).create().startCommand(0, 1));
        AppHarness.await("the refusal", 5000, () -> heard.contains(REFUSAL));
        assertFalse(scanning());

        // Coarse location alone is still refused with the same line, so fine location is what the
        // scan needs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        heard.clear();
        AppHarness.await("coarse location refused", 5000, () -> heard.contains(REFUSAL));
        assertFalse(scanning());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppHarness.await("the scan", 5000, this::scanning);
        ScanCallback callback = shadowOf(AppHarness.adapter(ctx).getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        // A failed scan is written as a scan-error log for a non-target beacon with a message text
        // in place of a sighting.
        callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        BeaconLogEntry log = LogStore.getInstance().getBeaconLogs(System.currentTimeMillis() / 1000 + 1, 1).get(0);
        assertEquals(BeaconCategory.NOT_TARGET_BEACON.getValue(), log.getLogKind());
        assertEquals(TriggerEvent.SCAN_ERROR.getValue(), log.getEventKind());
        assertEquals("内部エラーが発生しました", log.getDebug());
        assertNull(log.getLatitude()); // no position and no signal, not 0
        assertNull(log.getLongitude());
        assertNull(log.getRssi());
        // a second start while scanning, then the service's end stops that scan
        services.get(BleScanService.class).startCommand(0, 2);
        services.remove(BleScanService.class).destroy();
        assertFalse(scanning());
    }

    @Test
    public void scannerEntersOnceExitsWhenUnseenAndIgnoresOthers() throws Exception {
        BbManager manager = authorised();
        BeaconScanner scanner = BeaconScanner.Companion.getInstance(ctx);
        // A truncated manufacturer record with no device is ignored without error.
        scanner.processScanResult(null, -60, new byte[] {0x02, 0x16, 1, 2, 3});
        // A uuid no stored beacon uses produces no event and, as it is not a wildcard uuid, no
        // lookup work.
        scan("00000000-0000-0000-0000-000000000000", 1, 1, "AA:BB:CC:DD:EE:30");
        scanner.flushPending();
        assertTrue(heard.isEmpty());
        assertTrue(AppHarness.works(ctx).stream().noneMatch(w -> w.getTags().contains(WildcardBeaconWorker.class.getName())));

        // Two sightings of the same beacon yield one ranged event.
        scan(UUID, 100, 2, "AA:BB:CC:DD:EE:01");
        scanner.flushPending();
        scan(UUID, 100, 2, "AA:BB:CC:DD:EE:01");
        scanner.flushPending();
        assertEquals(Collections.singletonList("ranged 2 [2] {floor=2}"), heard);
        // While beacon 2 is still recent, updateState produces no further event.
        scanner.updateState();
        assertEquals(1, heard.size());

        // With dialogs enabled, content found on entry also starts the popup activity.
        manager.dialogEnabled = true;
        // Replaces the stored status with one whose fourth value is 0; after it, the next
        // updateState reports detected events for both beacons.
        app.beacon.log.AuthStore.INSTANCE.getInstance().save(new be.UserStatusData(1, true, 100, 0, 5, Collections.emptyList()));
        scan(UUID, 100, 1, "AA:BB:CC:DD:EE:10");
        scanner.flushPending();
        // A short pause so some time has passed since the last sighting when the state is updated.
        Thread.sleep(5);
        scanner.updateState();
        assertEquals("ranged 1 [1, 1] {floor=1}", heard.get(1));
        // The two detected events can arrive in either order, so they are compared as a set.
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("detected 2 []", "detected 1 [3]")), new java.util.HashSet<>(heard.subList(2, 4)));
        List<String> popups = new ArrayList<>();
        // Drains every started activity; each must be the popup, and one of them must carry the
        // expected title.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            assertEquals(BbPopupActivity.class.getName(), i.getComponent().getClassName());
            popups.add(i.getStringExtra("key.bb.dialog.title"));
        }
        assertTrue(popups.contains("ようこそ"));
    }

    @Test
    public void wildcardBeaconIsLookedUpAndThenFound() throws Exception {
        authorised();
        int before = AppHarness.api().requests().size();
        scan(WILDCARD, 200, 7, "AA:BB:CC:DD:EE:20");
        // The second sighting arrives while the first lookup is pending and sends no request of
        // its own.
        scan(WILDCARD, 200, 7, "AA:BB:CC:DD:EE:20");
        assertEquals(1, AppHarness.api().requests().subList(before, AppHarness.api().requests().size()).stream()
                .filter(r -> r.contains("get_wildcard_beaconinfo")).count());
        BeaconScanner.Companion.getInstance(ctx).flushPending();
        // After the flush, the looked-up beacon is stored under the same uuid, major, minor and
        // address.
        assertNotNull(GeoDao.provider.getInstance().findBeacon(WILDCARD, 200, 7, "AA:BB:CC:DD:EE:20", 0, 0));
        scan(WILDCARD, 200, 7, "AA:BB:CC:DD:EE:20");
        BeaconScanner.Companion.getInstance(ctx).flushPending();
        // A later sighting of it is ranged as beacon 4, with its content ids.
        assertTrue(heard.get(0).startsWith("ranged 4 [1, 1, 2]"));
    }

    /** Stored uuids are in upper case; lookups and a re-sync with the same uuid in lower case find them. */
    @Test
    public void storedBeaconsAreFoundByTheirUuidInLowerCase() throws Exception {
        authorised();
        GeoDao dao = GeoDao.provider.getInstance();
        // A lower-case uuid still finds the stored beacon and the stored wildcard.
        assertEquals(1, dao.findBeacon(UUID.toLowerCase(), 100, 1, "AA:BB:CC:DD:EE:10", 0, 0).getId());
        assertEquals(3, dao.findWildcardBeacon(WILDCARD.toLowerCase(), 200).getId());
        // Marks beacon 1 detected, so that the re-save below can be shown to keep that time.
        dao.touchTargetBeacon(1);
        dao.saveBeacons(List.of(new BeaconInput(1, 0, UUID.toLowerCase(), 100, 1, "", "入口ビーコン", 1, 1, 0, 0, 139.767125, 35.681236, 0, "{}", "1")));
        // Re-saving the same beacon with its uuid in lower case keeps lastDetected.
        assertNotNull(dao.getTargetBeacon(1).getLastDetected()); // kept, so deleteOldBeacons keeps the beacon
    }

    @Test
    public void wildcardWorkerFailsWithItsReasons() throws Exception {
        // The reasons come in check order: no key, not authorised, no user id, then a uuid that is
        // not a wildcard.
        assertEquals("Not found API Key.", runWildcard(WILDCARD));
        DeviceStore.INSTANCE.getInstance().setApiKey("demo-api-key");
        assertEquals("Not authrised.", runWildcard(WILDCARD));
        // Status 1 with no stored user id reaches the third check.
        authStatus(1);
        assertEquals("Not found userId.", runWildcard(WILDCARD));
        // Status returns to 0 before authorised() runs its refresh.
        authStatus(0);
        authorised();
        assertEquals("No wildcard beacon.", runWildcard(UUID));
        int beacons = GeoDao.provider.getInstance().countTargetBeacons();
        WildcardBeaconWorker worker = TestWorkerBuilder.from(ctx, WildcardBeaconWorker.class, Executors.newSingleThreadExecutor()).build();
        // Response handling is called directly, so the null-body and parse-error reasons are
        // reached without the API.
        assertEquals("response.body is null.", reason(worker.handleResponse(null, UUID, 1, 1, "", 0, 0)));
        assertEquals("response.body parse error.", reason(worker.handleResponse(new JSONObject("{\"status\":\"OK\"}"), UUID, 1, 1, "", 0, 0)));
        // Neither rejected response added a beacon.
        assertEquals(beacons, GeoDao.provider.getInstance().countTargetBeacons());
    }

    private static void authStatus(int status) {
        // Sets only the eighth field, the auth status, and passes null for the rest.
        AppStateHolder.getInstance().updateLocationInfo(null, null, null, null, null, null, null, status, null, null, null, null, null, null, null, null, null, null, null, null);
    }

    private String runWildcard(String uuid) {
        Data input = new Data.Builder().putString(BeaconInputKey.UUID.getKey(), uuid).putInt(BeaconInputKey.MAJOR.getKey(), 200).build();
        // TestWorkerBuilder builds a plain Worker, whose doWork runs synchronously on the test
        // thread.
        return reason(TestWorkerBuilder.from(ctx, WildcardBeaconWorker.class, Executors.newSingleThreadExecutor()).setInputData(input).build().doWork());
    }

    private static String reason(ListenableWorker.Result result) {
        // Every call here expects a failure; any other result fails the test before the reason is
        // read.
        assertTrue(result instanceof ListenableWorker.Result.Failure);
        return result.getOutputData().getString(BeaconErrorKey.FAILURE_REASON.getKey());
    }
}
