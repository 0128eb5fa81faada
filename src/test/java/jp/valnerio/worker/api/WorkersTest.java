/*
 * Runs each WorkManager worker directly with TestListenableWorkerBuilder against the web API from
 * AppHarness.api(), and checks its Result, its failure_reason text, what it stores and which
 * requests reached the API. Most tests first call authorise(), which sets the key and calls
 * BbManager.refresh so that a device id exists; that refresh also runs UserStatus and SendLog
 * works, so log counts in later tests include its send. Failure tests switch to a key the API
 * rejects or leave state unset, and compare request counts before and after to show which checks
 * stop a worker before any call. The SendLog tests also write the lock preferences directly to set
 * up a run already in progress.
 */
package jp.valnerio.worker.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.ListenableWorker.Result;
import androidx.work.WorkInfo;
import androidx.work.testing.TestListenableWorkerBuilder;

import app.beacon.log.AppStateHolder;
import app.beacon.log.AuthStore;
import app.beacon.log.DeviceStore;
import app.beacon.log.GeoDao;
import app.beacon.log.LogStore;
import app.beacon.log.MonitorStore;
import be.UserStatusData;
import java.util.ArrayList;
import java.util.List;
import jp.co.cylalix.chuun.AppHarness;
import jp.valnerio.manager.BbManager;
import jp.valnerio.worker.api.content.NotifiedContentWorker;
import jp.valnerio.worker.api.devicetoken.DeviceTokenWorker;
import jp.valnerio.worker.api.log.SendLogWorker;
import jp.valnerio.worker.api.periodic.PeriodicWorker;
import jp.valnerio.worker.api.userstatus.UserStatusWorker;
import model.LocationInfo;
import model.ScanConfig;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import pd.BeaconScanner;
import settings.PrefsProvider;
import stub.api.WebApiStub;

/** The workers as WorkManager runs them, against the web API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WorkersTest {
    /**
     * The key the API accepts; api.newestDevice(KEY) returns the device id registered for it.
     */
    private static final String KEY = "demo-api-key";
    /**
     * Lock state read by SendLogWorker; the tests see "running" while held and "stop" once
     * released.
     */
    private static final String LOCK = "key.bb.workmanager.sendlog.status";
    /**
     * Milliseconds at which the lock was taken, used to decide when a held lock is old enough to
     * clear.
     */
    private static final String LOCK_START = "key.bb.workmanager.sendlog.lockStartTimeInMillis";
    /**
     * Where NotifiedContentWorker keeps the last response body it accepted.
     */
    private static final String NOTIFIED = "key.notified.response.body";
    private Context ctx;
    private WebApiStub api;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        ctx = AppHarness.reset();
        api = AppHarness.api();
        prefs = PrefsProvider.getPrefs(ctx);
    }

    private BbManager bb() {
        return BbManager.getInstance(ctx);
    }

    /** The app's way to an authorised device; refresh's own UserStatus and SendLog works run too. */
    private long authorise() throws Exception {
        bb().setApiKey(KEY);
        bb().refresh(false);
        // Returns the user id the refresh stored, which is the userdevice_id the API files logs
        // and tokens under.
        return DeviceStore.INSTANCE.getInstance().getDeviceInfo().getUserId();
    }

    /**
     * Input comes as alternating key, value pairs; an odd count throws
     * ArrayIndexOutOfBoundsException, and attempts becomes the run attempt count some workers
     * compare with their retry limit.
     */
    private Result run(Class<? extends ListenableWorker> type, int attempts, Object... input) throws Exception {
        Data.Builder data = new Data.Builder();
        for (int i = 0; i < input.length; i += 2) {
            // Data.Builder.put accepts only the types Data can hold and throws
            // IllegalArgumentException for others.
            data.put((String) input[i], input[i + 1]);
        }
        // startWork().get() blocks until the worker's future completes, so the Result is final
        // when returned.
        return TestListenableWorkerBuilder.from(ctx, type).setInputData(data.build()).setRunAttemptCount(attempts).build().startWork().get();
    }

    private static Result failure(String reason) {
        // Result equality includes output data, so comparing with this checks the exact
        // failure_reason text.
        return Result.failure(new Data.Builder().putString("failure_reason", reason).build());
    }

    private static LocationInfo state() {
        return AppStateHolder.getInstance().getLocationInfo();
    }

    /** Beacon 1 comes in range: one beacon log and two contents logs (content 1 in group 1 and user group 10). */
    private void beaconEnter() {
        BeaconScanner scanner = BeaconScanner.Companion.getInstance(ctx);
        // One batch with one sighting of the listed beacon; flushPending writes its pending logs
        // at once instead of waiting for the scanner's timer.
        scanner.processBatchResults(List.of(AppHarness.ibeacon(ctx, "B9407F30-F5F8-466E-AFF9-25556B57FE6D", 100, 1, -60, "AA:BB:CC:DD:EE:10")));
        scanner.flushPending();
    }

    /**
     * Reports one network location secondsAgo in the past at the given latitude with fixed
     * longitude and accuracy.
     */
    private void fix(double latitude, long secondsAgo) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(139.7);
        location.setAccuracy(10f);
        location.setTime(System.currentTimeMillis() - secondsAgo * 1000);
        location.setElapsedRealtimeNanos((999 - secondsAgo) * 1_000_000_000L); // fixes a minute or more apart pass the request's interval
        // The shadow hands the location to registered listeners, and idling the main looper runs
        // their callbacks.
        shadowOf(ctx.getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int beaconLogs() {
        // Counts beacon logs up to the current second, at most 99.
        return LogStore.getInstance().getBeaconLogs(System.currentTimeMillis() / 1000, 99).size();
    }

    @Test
    public void periodicRefreshAuthenticatesSavesAndEnqueuesStatusAndLogWork() throws Exception {
        bb().setApiKey(KEY);
        // The periodic work authenticates on its own once a key is set; no prior refresh is
        // needed.
        assertEquals(Result.success(), run(PeriodicWorker.class, 0));
        assertEquals(1, state().getAuthStatus());
        assertEquals(api.newestDevice(KEY), DeviceStore.INSTANCE.getInstance().getDeviceInfo().getUserId());
        // The authentication response's beacon list is saved, three target beacons in all.
        assertEquals(3, GeoDao.provider.getInstance().countTargetBeacons());
        List<String> ran = new ArrayList<>();
        // Gathers the tags of every finished work, so the check below holds whichever order the
        // chained works ran in.
        for (WorkInfo info : AppHarness.works(ctx)) {
            if (info.getState() == WorkInfo.State.SUCCEEDED) {
                ran.addAll(info.getTags());
            }
        }
        assertTrue(ran.contains(UserStatusWorker.class.getName()) && ran.contains(SendLogWorker.class.getName()));
    }

    @Test
    public void periodicFailsWithUnknownErrorWhenRefreshThrows() throws Exception {
        bb().setApiKey(KEY);
        // Malformed JSON under the state key makes refresh throw, and the worker turns any such
        // exception into "Unknown Error.".
        prefs.edit().putString("key.bb.state.locationInfo", "{").commit(); // state refresh cannot read
        assertEquals(failure("Unknown Error."), run(PeriodicWorker.class, 0));
    }

    @Test
    public void userStatusSavesScanConfigHolidaysUserIdAndStatusTime() throws Exception {
        authorise();
        // Overwrites the scan config and clears the user id, so the asserts below can only pass if
        // the worker writes both back from the response.
        AuthStore.INSTANCE.getInstance().save(new UserStatusData(0, false, 1, 2, 3, List.of()));
        DeviceStore.INSTANCE.getInstance().setUserId(0);
        long before = System.currentTimeMillis();
        assertEquals(Result.success(), run(UserStatusWorker.class, 0));
        assertEquals(new ScanConfig(true, 100, 10, 5), AuthStore.INSTANCE.getInstance().getScanConfig());
        // The response's holiday list is stored: a listed day answers true and the day after it
        // false.
        assertTrue(MonitorStore.Companion.getInstance().isHoliday("2026-01-12"));
        assertFalse(MonitorStore.Companion.getInstance().isHoliday("2026-01-13"));
        assertEquals(api.newestDevice(KEY), DeviceStore.INSTANCE.getInstance().getDeviceInfo().getUserId());
        // The status time is set during this run, so it is not earlier than the time taken before
        // it.
        assertTrue(state().getStatusTime() >= before);
    }

    @Test
    public void userStatusFailures() throws Exception {
        int requests = api.requests().size();
        // Checks come in order: missing key first, then authorisation.
        assertEquals(failure("Not found API Key."), run(UserStatusWorker.class, 0));
        bb().setApiKey(KEY);
        assertEquals(failure("Not authrised."), run(UserStatusWorker.class, 0));
        // Neither failure above sent a request; both stop before any call to the API.
        assertEquals(requests, api.requests().size());
        authorise();
        bb().setApiKey("unknown-key");
        assertEquals(failure("Unknown API key."), run(UserStatusWorker.class, 0));
        UserStatusWorker worker = TestListenableWorkerBuilder.from(ctx, UserStatusWorker.class).build();
        // Calling the response handler directly covers the missing-body case the API never
        // produces.
        assertEquals(failure("response.body is null."), worker.handleResponse(null));
    }

    @Test
    public void sendLogPostsTrimmedAppLogsWithDeviceFieldsAndDeletesThemOnOk() throws Exception {
        // Location updates need the fine location permission before monitoring can record them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        long device = authorise();
        bb().startMonitoring();
        // Three locations 100 s apart; elapsed times 699, 799 and 899 s keep them past the request
        // interval, and only the last, latitude 35.3, survives the trim.
        fix(35.1, 300);
        fix(35.2, 200);
        fix(35.3, 100);
        beaconEnter();
        // limit 4: the two contents logs, then the beacon log, then the newest location; the rest is trimmed
        AuthStore.INSTANCE.getInstance().save(new UserStatusData(device, true, 4, 10, 5, List.of()));
        NotificationManager notifications = ctx.getSystemService(NotificationManager.class);
        // A channel with IMPORTANCE_NONE is reported as notifications off, giving
        // notification_enabled 0.
        notifications.createNotificationChannel(new NotificationChannel("muted", "muted", NotificationManager.IMPORTANCE_NONE));
        bb().setNotificationChannelId("muted");
        // Location and Bluetooth are switched off after the logs exist, so the body reports the
        // device state at send time.
        shadowOf(ctx.getSystemService(LocationManager.class)).setLocationEnabled(false);
        shadowOf(AppHarness.adapter(ctx)).setEnabled(false);

        assertEquals(Result.success(), run(SendLogWorker.class, 0));
        List<String> bodies = api.logs(device);
        // The last body is the one this run posted; refresh's earlier send is before it.
        JSONObject body = new JSONObject(bodies.get(bodies.size() - 1));
        assertEquals(2, body.getJSONArray("contents").length());
        assertEquals(1, body.getJSONArray("contents").getJSONObject(1).getLong("contents_id"));
        assertEquals(1, body.getJSONArray("beacons").length());
        assertEquals(1, body.getJSONArray("beacons").getJSONObject(0).getLong("beacon_id"));
        assertEquals(1, body.getJSONArray("locations").length());
        assertEquals(35.3, body.getJSONArray("locations").getJSONObject(0).getDouble("latitude"), 1e-9);
        assertEquals(device, body.getLong("userdevice_id"));
        assertEquals("Android" + Build.VERSION.RELEASE, body.getString("os"));
        assertEquals(Build.MODEL, body.getString("model"));
        assertFalse(body.getBoolean("location_enabled"));
        assertEquals(0, body.getInt("bluetooth_enabled"));
        assertEquals(0, body.getInt("notification_enabled"));
        long now = System.currentTimeMillis() / 1000;
        // A successful post deletes every log of the three kinds, including those trimmed out of
        // the body.
        assertEquals(0, beaconLogs() + LogStore.getInstance().getContentsLogs(now, 99).size() + LogStore.getInstance().getLocationLogs(now, 99).size());
    }

    @Test
    public void sendLogFailureCountsRetriesAndKeepsLogsUntilOk() throws Exception {
        long device = authorise();
        beaconEnter();
        bb().setApiKey("unknown-key");
        bb().refresh(true); // sets force-send; its own SendLog run is refused
        assertEquals(failure("Unknown API key."), run(SendLogWorker.class, 0));
        // Two refused runs, the refresh's and this one, each add one retry, and force-send stays
        // set for the next attempt.
        assertEquals(2, state().getRetryCount());
        assertTrue(state().isForceSend());
        assertEquals(1, beaconLogs());
        // The lock is released on failure too, so a later run is not blocked.
        assertEquals("stop", prefs.getString(LOCK, ""));
        bb().setApiKey(KEY);
        assertEquals(Result.success(), run(SendLogWorker.class, 0));
        assertEquals(0, state().getRetryCount());
        assertFalse(state().isForceSend());
        // Success clears the retry count and force-send and deletes the logs it sent, giving two
        // posts with authorise()'s.
        assertEquals(0, beaconLogs());
        assertEquals(2, api.logs(device).size());
    }

    @Test
    public void sendLogWithoutLogsSendsOnlyWhenADayPassedOrForced() throws Exception {
        long device = authorise(); // never sent before: refresh's SendLog run sends
        assertEquals(1, api.logs(device).size());
        // With no logs and a send less than a day ago, the run succeeds without posting.
        assertEquals(Result.success(), run(SendLogWorker.class, 0));
        assertEquals(1, api.logs(device).size());
        // refresh(true) forces a post even with no logs, and the flag is cleared afterwards.
        bb().refresh(true);
        assertEquals(2, api.logs(device).size());
        assertFalse(state().isForceSend());
    }

    @Test
    public void sendLogLockStopsASecondRunAndClearsItselfAfterThreeMinutes() throws Exception {
        long device = authorise();
        beaconEnter(); // pending logs: an unlocked run sends
        long now = System.currentTimeMillis();
        // A lock taken 170 s ago is under the three-minute limit, so the run succeeds without
        // sending and leaves it held.
        prefs.edit().putString(LOCK, "running").putLong(LOCK_START, now - 170_000).commit();
        assertEquals(Result.success(), run(SendLogWorker.class, 0));
        assertEquals("running", prefs.getString(LOCK, ""));
        // At 190 s the lock counts as stale; that run only releases it, since the post count stays
        // 1, and the next run sends.
        prefs.edit().putLong(LOCK_START, now - 190_000).commit();
        assertEquals(Result.success(), run(SendLogWorker.class, 0));
        assertEquals("stop", prefs.getString(LOCK, ""));
        assertEquals(1, api.logs(device).size());
        assertEquals(Result.success(), run(SendLogWorker.class, 0));
        assertEquals(2, api.logs(device).size());
    }

    @Test
    public void notifiedContentsAreFetchedWithTheInputsAndKept() throws Exception {
        long device = authorise();
        beaconEnter();
        // Posting the beacon's contents logs is what makes the API list content 1 as notified.
        run(SendLogWorker.class, 0); // the stand-in now knows content 1 was notified
        assertEquals(Result.success(), run(NotifiedContentWorker.class, 0,
                "send_category", 1, "page", 0, "page_size", 1, "from", "2026-01-01", "to", "2026-12-31"));
        List<String> requests = api.requests();
        // The recorded request masks the key and carries the worker's inputs in the order given.
        assertEquals("/bbsdkapi/v1/get_notified_contents key=***&userdevice_id=" + device
                + "&send_category=1&page=0&page_size=1&from=2026-01-01&to=2026-12-31", requests.get(requests.size() - 1));
        JSONObject kept = new JSONObject(prefs.getString(NOTIFIED, ""));
        assertEquals(1, kept.getJSONObject("data").getJSONArray("contents").getJSONObject(0).getLong("id"));
    }

    @Test
    public void notifiedContentsFailuresKeepTheOldBody() throws Exception {
        int requests = api.requests().size();
        assertEquals(failure("Not found API Key."), run(NotifiedContentWorker.class, 0));
        bb().setApiKey(KEY);
        assertEquals(failure("Not found userId."), run(NotifiedContentWorker.class, 0));
        assertEquals(requests, api.requests().size());
        authorise();
        // A body stored before the failures, to show that a failed run leaves it unchanged.
        prefs.edit().putString(NOTIFIED, "old").commit();
        bb().setApiKey("unknown-key");
        assertEquals(failure("Unknown API key."), run(NotifiedContentWorker.class, 0));
        NotifiedContentWorker worker = TestListenableWorkerBuilder.from(ctx, NotifiedContentWorker.class).build();
        // A null body fails parsing with its own reason and also leaves the stored body alone.
        assertEquals(failure("response.body is null."), worker.parseResponse(null));
        assertEquals("old", prefs.getString(NOTIFIED, ""));
    }

    @Test
    public void deviceTokenRetriesUntilReadyAndFailsAfterTenRetries() throws Exception {
        bb().setApiKey(KEY);
        // At attempt 10 an unauthorised device still gets a retry, so the limit is above 10.
        assertEquals(Result.retry(), run(DeviceTokenWorker.class, 10, "token", "t1")); // not authorised
        long device = authorise();
        AuthStore.INSTANCE.getInstance().save(new UserStatusData(device, false, 100, 10, 5, List.of()));
        // A status with scanning off and terms not yet agreed also retries rather than failing.
        assertEquals(Result.retry(), run(DeviceTokenWorker.class, 0, "token", "t1")); // scanning off, terms not agreed
        DeviceStore.INSTANCE.getInstance().commitUserAgreed(System.currentTimeMillis());
        // With the device ready, a missing token input is a failure, not a retry.
        assertEquals(failure("Not found token."), run(DeviceTokenWorker.class, 0));
        // Attempt 11 is past the limit and fails even though the token is present.
        assertEquals(failure("Limit retry."), run(DeviceTokenWorker.class, 11, "token", "t1"));
        // No run in this test got a token to the API.
        assertTrue(api.tokens(device).isEmpty());
    }
}
