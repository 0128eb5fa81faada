/*
 * Uploads stored beacon, contents and location logs together with a device snapshot as one JSON
 * post from a WorkManager job. A state string and a start time kept in shared preferences act as a
 * lock across runs: doWork sets the state to RUNNING, each path out after that sets STOP again,
 * and a run that finds RUNNING returns success at once. After checking API key, auth status and
 * user id, it trims the three log kinds to one shared limit. It sends when there are logs, more
 * than a day has passed since the last send, or force-send is set. handleSendFailure and
 * handleSendSuccess update the shared location state and release the lock.
 */
package jp.valnerio.worker.api.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.geo.config.BeaconConfig;

import java.io.IOException;
import java.util.List;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import entity.BeaconLogEntry;
import entity.ContentsLogEntry;
import model.DeviceInfo;
import model.LocationInfo;
import entity.LocationLogEntry;
import model.ScanConfig;

import app.notification.BeaconNotifier;

import org.json.JSONArray;
import org.json.JSONObject;

import prefs.ChannelIdStore;
import prefs.LongPreference;

import sendlog.SendLogErrorKey;
import sendlog.SendLogResponse;

import settings.PrefsProvider;

import core.AppInitializer;

import state.WorkerState;

import app.beacon.log.AppStateHolder;
import app.beacon.log.AuthStore;
import app.beacon.log.DeviceStore;
import app.beacon.log.LogStore;

import util.ApiClient;
import util.DeviceInfoProvider;
import util.LocationSettingsStore;
import util.Logger;

public final class SendLogWorker extends Worker {
    /**
     * Property references for the two preference-backed fields: index 0 is the running state and
     * index 1 the lock start time, and each getter and setter passes its matching index.
     */
    static final KProperty<?>[] $$delegatedProperties = {Reflection.mutableProperty1(new MutablePropertyReference1Impl(SendLogWorker.class, "runningSendLogWorker", "getRunningSendLogWorker()Ljava/lang/String;", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(SendLogWorker.class, "lockStartTimeInMillis", "getLockStartTimeInMillis()J", 0))};
    public static final Companion Companion = new Companion(null);
    private final Context context;
    /**
     * Epoch milliseconds when the current lock was taken, default 0.
     */
    private final LongPreference lockStartTimePref;
    private final SharedPreferences pref;
    /**
     * Creation time in epoch seconds, fixed for this worker's life; the same value bounds the trim
     * calls and the delete calls.
     */
    private final long startTimeSeconds;
    /**
     * Holds the WorkerState key of the lock under a fixed preference key; because it lives in
     * preferences, it outlasts this worker object and is seen by later runs.
     */
    private final ChannelIdStore runningSendLogWorkerPref;

    public SendLogWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(workerParameters, "workerParameters");
        this.context = context;
        SharedPreferences prefs = PrefsProvider.getPrefs(context);
        this.pref = prefs;
        Intrinsics.checkNotNullExpressionValue(prefs, "pref");
        this.runningSendLogWorkerPref = new ChannelIdStore(prefs, "key.bb.workmanager.sendlog.status", "");
        Intrinsics.checkNotNullExpressionValue(prefs, "pref");
        this.lockStartTimePref = new LongPreference(prefs, "key.bb.workmanager.sendlog.lockStartTimeInMillis", 0L);
        AppInitializer.Companion.initialize(context);
        // Taken after initialization; WorkManager builds a new worker for each run, so each run
        // gets its own time.
        this.startTimeSeconds = System.currentTimeMillis() / 1000;
    }

    /**
     * Reads through the long preference store with reference index 1.
     */
    private final long getLockStartTimeInMillis() {
        return this.lockStartTimePref.getValue(this, $$delegatedProperties[1]);
    }

    /**
     * Reads through the string store with reference index 0.
     */
    private final String getRunningSendLogWorker() {
        return this.runningSendLogWorkerPref.getValue(this, $$delegatedProperties[0]);
    }

    /**
     * errorCount is the passed retry count plus one, e.g. a stored 2 is written back as 3; callers
     * pass the count from the LocationInfo read at the start of doWork.
     */
    private final void handleSendFailure(int retryCount) {
        Logger logger = Logger.INSTANCE;
        int errorCount = retryCount + 1;
        logger.log("SendLogWorker", Intrinsics.stringPlus("ログ送信エラー回数: ", Integer.valueOf(errorCount)));
        // only the retry count is set
        AppStateHolder.updateLocationInfo$default(AppStateHolder.INSTANCE.getInstance(), null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, errorCount, null, null, null, null, 1015807, null);
        // Releases the lock only after the new count is stored.
        setRunningSendLogWorker(WorkerState.STOP.getKey());
    }

    /**
     * Deletes the three log kinds by creation time before the state update; an exception here
     * reaches the catch in doWork, which still releases the lock.
     */
    private final void handleSendSuccess() {
        LogStore logStore = LogStore.Companion.getInstance();
        logStore.deleteBeaconLogs(getStartTimeSeconds());
        logStore.deleteContentsLogs(getStartTimeSeconds());
        logStore.deleteLocationLogs(getStartTimeSeconds());
        // resets the retry count and the force-send flag
        AppStateHolder.updateLocationInfo$default(AppStateHolder.INSTANCE.getInstance(), null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, 0, null, null, null, Boolean.FALSE, 491519, null);
        setRunningSendLogWorker(WorkerState.STOP.getKey());
    }

    private final void setLockStartTimeInMillis(long j) {
        this.lockStartTimePref.setValue(this, $$delegatedProperties[1], j);
    }

    private final void setRunningSendLogWorker(String str) {
        this.runningSendLogWorkerPref.setValue(this, $$delegatedProperties[0], str);
    }

    /**
     * Exposes the creation time that bounds trimming and deletion.
     */
    public final long getStartTimeSeconds() {
        return this.startTimeSeconds;
    }

    @Override // androidx.work.Worker
    public ListenableWorker.Result doWork() {
        try {
        Logger.INSTANCE.log("SendLogWorker", "ログ送信開始");
        // A run that finds the lock held does no work and reports success, so WorkManager does not
        // retry it and the logs wait for a later run.
        if (Intrinsics.areEqual(getRunningSendLogWorker(), WorkerState.RUNNING.getKey())) {
            Log.i("SendLogWorker", "既に起動中のため中断");
            // A lock taken more than 180000 ms (three minutes) ago is released, but this run still
            // exits and a later run does the sending; with the default start time of 0, any held
            // lock counts as stale.
            if (System.currentTimeMillis() - getLockStartTimeInMillis() > 180000) {
                Log.i("SendLogWorker", "長時間ロックされているため解除");
                setRunningSendLogWorker(WorkerState.STOP.getKey());
            }
            ListenableWorker.Result success = ListenableWorker.Result.success();
            Intrinsics.checkNotNullExpressionValue(success, "success()");
            return success;
        }
        // The lock is taken before any check below, which is why each early failure sets STOP
        // again before returning.
        setRunningSendLogWorker(WorkerState.RUNNING.getKey());
        setLockStartTimeInMillis(System.currentTimeMillis());
        AppStateHolder.Companion companion = AppStateHolder.INSTANCE;
        LocationInfo locationInfo = companion.getInstance().getLocationInfo();
        DeviceInfo deviceInfo = DeviceStore.INSTANCE.getInstance().getDeviceInfo();
        ScanConfig scanConfig = AuthStore.INSTANCE.getInstance().getScanConfig();
        // The three checks below fail without retry.
        if (deviceInfo.getApiKey().length() == 0) {
            setRunningSendLogWorker(WorkerState.STOP.getKey());
            Pair[] pairArr = {TuplesKt.to(SendLogErrorKey.FAILURE_REASON.getKey(), "Not found API Key.")};
            Data.Builder builder = new Data.Builder();
            int i = 0;
            while (i < 1) {
                Pair pair = pairArr[i];
                i++;
                builder.put((String) pair.component1(), pair.component2());
            }
            Data build2 = builder.build();
            Intrinsics.checkNotNullExpressionValue(build2, "dataBuilder.build()");
            ListenableWorker.Result failure2 = ListenableWorker.Result.failure(build2);
            Intrinsics.checkNotNullExpressionValue(failure2, "failure(workDataOf(SendL…to \"Not found API Key.\"))");
            return failure2;
        } else if (locationInfo.getAuthStatus() != 1) {
            Logger.INSTANCE.log("SendLogWorker", "Not authrised");
            setRunningSendLogWorker(WorkerState.STOP.getKey());
            Pair[] pairArr2 = {TuplesKt.to(SendLogErrorKey.FAILURE_REASON.getKey(), "Not authrised.")};
            Data.Builder builder2 = new Data.Builder();
            int i2 = 0;
            while (i2 < 1) {
                Pair pair2 = pairArr2[i2];
                i2++;
                builder2.put((String) pair2.component1(), pair2.component2());
            }
            Data build3 = builder2.build();
            Intrinsics.checkNotNullExpressionValue(build3, "dataBuilder.build()");
            return new ListenableWorker.Result.Failure(build3);
        } else if (deviceInfo.getUserId() == 0) {
            setRunningSendLogWorker(WorkerState.STOP.getKey());
            Pair[] pairArr3 = {TuplesKt.to(SendLogErrorKey.FAILURE_REASON.getKey(), "Not found userId.")};
            Data.Builder builder3 = new Data.Builder();
            int i3 = 0;
            while (i3 < 1) {
                Pair pair3 = pairArr3[i3];
                i3++;
                builder3.put((String) pair3.component1(), pair3.component2());
            }
            Data build4 = builder3.build();
            Intrinsics.checkNotNullExpressionValue(build4, "dataBuilder.build()");
            ListenableWorker.Result failure3 = ListenableWorker.Result.failure(build4);
            Intrinsics.checkNotNullExpressionValue(failure3, "failure(workDataOf(SendL… to \"Not found userId.\"))");
            return failure3;
        } else {
            // The limit is shared across kinds in order: each later trim call is passed the limit
            // minus the counts already returned, e.g. with a limit of 100, 30 contents and 50
            // beacons, the location call gets 20.
            long logLimit = scanConfig.getLogLimit();
            LogStore.Companion companion2 = LogStore.Companion;
            List<ContentsLogEntry> trimContentsLogs = companion2.getInstance().trimContentsLogs(this.startTimeSeconds, logLimit);
            List<BeaconLogEntry> trimBeaconLogs = companion2.getInstance().trimBeaconLogs(this.startTimeSeconds, logLimit - trimContentsLogs.size());
            List<LocationLogEntry> trimLocationLogs = companion2.getInstance().trimLocationLogs(this.startTimeSeconds, (logLimit - trimContentsLogs.size()) - trimBeaconLogs.size());
            DeviceInfoProvider deviceInfoProvider = DeviceInfoProvider.instance;
            // Each list becomes the JSON array for its matching field of the request body.
            JSONArray jsonArrayForContents = deviceInfoProvider.toContentsJson(trimContentsLogs);
            JSONArray jsonArrayForBeacons = deviceInfoProvider.toBeaconsJson(trimBeaconLogs);
            JSONArray jsonArrayForLocations = deviceInfoProvider.toLocationsJson(trimLocationLogs);
            // Sends when any log was returned, when more than the configured one-day span has
            // passed since the last send, or when force-send is set; otherwise the run skips the
            // post and releases the lock.
            if (trimBeaconLogs.size() + trimContentsLogs.size() + trimLocationLogs.size() > 0 || System.currentTimeMillis() - locationInfo.getLastSentTimeMs() > BeaconConfig.accessor.getOneDayMs() || locationInfo.isForceSend()) {
                Logger.INSTANCE.log("SendLogWorker", "ログ送信実行");
                // only the last send time is set
                AppStateHolder.updateLocationInfo$default(companion.getInstance(), null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, System.currentTimeMillis(), null, null, null, 983039, null);
                new JSONObject();
                JSONObject jSONObject = new JSONObject();
                // os is Android followed directly by the release string, e.g. Android14.
                String osVersion = Intrinsics.stringPlus("Android", Build.VERSION.RELEASE);
                BeaconConfig.ConfigAccessor accessor = BeaconConfig.accessor;
                // terms_agreed is sent as 1 for any positive stored value and 0 otherwise.
                JSONObject put = jSONObject.put("key", deviceInfo.getApiKey()).put("device_time", System.currentTimeMillis()).put("userdevice_id", deviceInfo.getUserId()).put("adid", deviceInfoProvider.getAdid(this.context)).put("manufacturer", Build.MANUFACTURER).put("model", deviceInfoProvider.getDeviceModel()).put("os", osVersion).put("language", deviceInfoProvider.getLanguage(this.context)).put("country", deviceInfoProvider.getCountry(this.context)).put("sdk", accessor.getVersionName()).put("terms_agreed", deviceInfo.getTermsAgreed() > 0 ? 1 : 0);
                LocationSettingsStore locationSettingsStore = LocationSettingsStore.INSTANCE;
                Context applicationContext = getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(applicationContext, "applicationContext");
                // location_enabled goes out as a boolean, while bluetooth_enabled is sent as 1 or
                // 0.
                JSONObject put2 = put.put("location_enabled", locationSettingsStore.getLocationSettings(applicationContext).isEnabled()).put("bluetooth_enabled", deviceInfoProvider.isBluetoothEnabled() ? 1 : 0);
                Context context = this.context;
                BeaconNotifier.Companion companion5 = BeaconNotifier.Companion;
                // Notification state is checked against the notifier's channel id; the three log
                // arrays and the two extra fields complete the body.
                put2.put("notification_enabled", deviceInfoProvider.isNotificationEnabled(context, companion5.getInstance(context).getChannelId())).put("beacons", jsonArrayForBeacons).put("contents", jsonArrayForContents).put("locations", jsonArrayForLocations).put("extra1", deviceInfo.getExtra1()).put("extra2", deviceInfo.getExtra2());
                // the API key is kept out of the log
                JSONObject logJson = new JSONObject(jSONObject.toString());
                // Masking happens on the reparsed copy, so the real key stays in jSONObject, which
                // is the object posted below.
                logJson.put("key", "***");
                Logger.INSTANCE.log("SendLogWorker", Intrinsics.stringPlus("sendJson: ", logJson));
                ApiClient apiClient = ApiClient.INSTANCE;
                String sendLogsUrl = accessor.getSendLogsUrl();
                String sendJson = jSONObject.toString();
                Intrinsics.checkNotNullExpressionValue(sendJson, "sendJsonObject.toString()");
                // Blocking post of the JSON text; its reply is parsed into SendLogResponse.
                JSONObject post = apiClient.post(sendLogsUrl, sendJson);
                SendLogResponse parse = SendLogResponse.Companion.parse(post);
                // A null parse result raises the stored retry count and fails without a
                // WorkManager retry.
                if (parse == null) {
                    handleSendFailure(locationInfo.getRetryCount());
                    Pair[] pairArr4 = {TuplesKt.to(SendLogErrorKey.FAILURE_REASON.getKey(), "response.body is null.")};
                    Data.Builder builder4 = new Data.Builder();
                    int i4 = 0;
                    while (i4 < 1) {
                        Pair pair4 = pairArr4[i4];
                        i4++;
                        builder4.put((String) pair4.component1(), pair4.component2());
                    }
                    Data build5 = builder4.build();
                    Intrinsics.checkNotNullExpressionValue(build5, "dataBuilder.build()");
                    ListenableWorker.Result failure4 = ListenableWorker.Result.failure(build5);
                    Intrinsics.checkNotNullExpressionValue(failure4, "failure(workDataOf(SendL…response.body is null.\"))");
                    return failure4;
                } else if (!Intrinsics.areEqual(parse.getStatus(), "OK")) {
                    handleSendFailure(locationInfo.getRetryCount());
                    Pair[] pairArr5 = {TuplesKt.to(SendLogErrorKey.FAILURE_REASON.getKey(), parse.getMessage())};
                    Data.Builder builder5 = new Data.Builder();
                    int i5 = 0;
                    while (i5 < 1) {
                        Pair pair5 = pairArr5[i5];
                        i5++;
                        builder5.put((String) pair5.component1(), pair5.component2());
                    }
                    Data build6 = builder5.build();
                    Intrinsics.checkNotNullExpressionValue(build6, "dataBuilder.build()");
                    ListenableWorker.Result failure5 = ListenableWorker.Result.failure(build6);
                    Intrinsics.checkNotNullExpressionValue(failure5, "failure(workDataOf(SendL…ON.key to body?.message))");
                    return failure5;
                } else {
                    // Success deletes the stored logs, resets retry count and force-send, and
                    // releases the lock before the success result below.
                    handleSendSuccess();
                }
            } else {
                Logger.INSTANCE.log("SendLogWorker", "ログ送信しない");
                setRunningSendLogWorker(WorkerState.STOP.getKey());
            }
            // Both the sent path and the skipped path end here with success.
            Logger.INSTANCE.log("SendLogWorker", "ログ送信完了");
            ListenableWorker.Result success2 = ListenableWorker.Result.success();
            Intrinsics.checkNotNullExpressionValue(success2, "success()");
            return success2;
        }
        } catch (Exception e) {
            // a failed post or parse releases the lock and leaves doWork, which WorkManager
            // records as a failure
            setRunningSendLogWorker(WorkerState.STOP.getKey());
            // Wraps any exception from the body in an unchecked exception thrown out of doWork.
            throw new IllegalStateException(e);
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
