/*
 * Asks the server to identify a detected beacon, run as a WorkManager worker. doWork reads the
 * beacon's UUID, major, minor, signal and location values from the input Data. It rejects the run
 * when the API key is empty, the auth status is not 1 or the user ID is 0, and otherwise posts the
 * values with the finder value as a key=value string joined by & to the wildcard beacon URL.
 * handleResponse turns the JSON reply into a Result. On an "ok" status with data it saves records
 * through GeoDao and DetectionDao and returns the beacon ID as output; otherwise the output
 * carries a FAILURE_REASON.
 */
package jp.valnerio.worker.api.wildcardbeacon;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import scan.BeaconErrorKey;
import scan.BeaconInputKey;
import scan.BeaconResponse;
import scan.BeaconScanResult;

import app.geo.config.BeaconConfig;

import kotlin.Pair;
import kotlin.TuplesKt;

import app.beacon.log.AppStateHolder;
import app.beacon.log.DetectionDao;
import app.beacon.log.DeviceStore;
import app.beacon.log.GeoDao;

import java.io.IOException;

import model.DeviceInfo;
import model.LocationInfo;

import org.json.JSONObject;

import core.AppInitializer;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

import util.ApiClient;
import util.DeviceInfoProvider;
import util.Logger;

import kotlin.text.StringsKt;

/**
 * ワイルドカードビーコン探索処理をWorkerプロセスで実行する
 *
 */
public final class WildcardBeaconWorker extends Worker {
    public static final Companion companion = new Companion(null);

    private final Context context;

    public WildcardBeaconWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(workerParameters, "workerParameters");
        this.context = context;
        // Repeated for each worker instance, so it runs before every doWork.
        AppInitializer.Companion.initialize(context);
    }

    /**
     * レスポンス解析
     */
    public final ListenableWorker.Result handleResponse(JSONObject body, String uuid, int major, int minor, String address, double lat, double lng) {
        // uuid and address must be non-null; calls from doWork pass because doWork replaces
        // missing values with empty strings.
        Intrinsics.checkNotNullParameter(uuid, "uuid");
        Intrinsics.checkNotNullParameter(address, "address");
        ListenableWorker.Result failure;
        // result only holds the text used by the null check at the end, which throws if the chosen
        // Result is null.
        String result;
        // There are three outcomes: a null parse fails, an "ok" status (ignoring case) with data
        // succeeds, and an "ok" status without data or any other status fails.
        BeaconResponse parse = BeaconResponse.companion.parse(body);
        if (parse == null) {
            Pair[] pairs = {TuplesKt.to(BeaconErrorKey.FAILURE_REASON.getKey(), "response.body is null.")};
            Data.Builder dataBuilder = new Data.Builder();
            for (Pair pair : pairs) {
                dataBuilder.put((String) pair.getFirst(), pair.getSecond());
            }
            Data outputData = dataBuilder.build();
            Intrinsics.checkNotNullExpressionValue(outputData, "dataBuilder.build()");
            failure = Result.failure(outputData);
            result = "failure(workDataOf(Wildc\u2026response.body is null.\"))";
        } else if (StringsKt.equals(parse.getStatus(), "ok", true)) {
            BeaconScanResult data = parse.getData();
            Logger logger = Logger.INSTANCE;
            logger.log("WildcardBeaconWorker", Intrinsics.stringPlus("onPostExecute data:", data));
            // An "ok" reply whose data is null falls through to the parse-error failure below.
            if (data != null) {

                /* 取得した情報をストレージへ保存 */
                GeoDao geoDao = GeoDao.provider.getInstance();
                // Saves contents, user groups and beacon groups from the response. It then saves
                // the scan result with the uuid, major, minor and address that were sent, and a
                // detection record with the beacon ID and the sent latitude and longitude.
                geoDao.saveContents(data.getContents());
                geoDao.saveUserGroups(data.getUserGroups());
                geoDao.saveBeaconGroups(data.getBeaconGroups());

                /* ビーコン検索結果  */
                geoDao.saveScanResult(uuid, major, minor, address, data);
                /* 検出履歴保存 */
                DetectionDao.provider.getInstance().recordDetection(data.getBeaconId(), uuid, major, minor, address, lat, lng);

                logger.log("WildcardBeaconWorker", "ワイルドカードビーコン取得終了");

                // The success output holds the beacon ID from the response under
                // SUCCESS_BEACON_ID, where observers of the work can read it.
                Pair[] pairs = {TuplesKt.to(BeaconErrorKey.SUCCESS_BEACON_ID.getKey(), data.getBeaconId())};
                Data.Builder dataBuilder = new Data.Builder();
                for (Pair pair : pairs) {
                    dataBuilder.put((String) pair.getFirst(), pair.getSecond());
                }
                Data outputData = dataBuilder.build();
                Intrinsics.checkNotNullExpressionValue(outputData, "dataBuilder.build()");
                // Returns directly, so this branch skips the shared null check at the end.
                return new ListenableWorker.Result.Success(outputData);
            }
            // Reached only for an "ok" status with null data.
            Pair[] pairs = {TuplesKt.to(BeaconErrorKey.FAILURE_REASON.getKey(), "response.body parse error.")};
            Data.Builder dataBuilder = new Data.Builder();
            for (Pair pair : pairs) {
                dataBuilder.put((String) pair.getFirst(), pair.getSecond());
            }
            Data outputData = dataBuilder.build();
            Intrinsics.checkNotNullExpressionValue(outputData, "dataBuilder.build()");
            failure = Result.failure(outputData);
            result = "failure(workDataOf(Wildc\u2026onse.body parse error.\"))";
        } else {
            // Other statuses log the raw body and pass the server message through as the failure
            // reason.
            Logger.INSTANCE.log("WildcardBeaconWorker", Intrinsics.stringPlus("", body));
            Pair[] pairs = {TuplesKt.to(BeaconErrorKey.FAILURE_REASON.getKey(), parse.getMessage())};
            Data.Builder dataBuilder = new Data.Builder();
            for (Pair pair : pairs) {
                dataBuilder.put((String) pair.getFirst(), pair.getSecond());
            }
            Data outputData = dataBuilder.build();
            Intrinsics.checkNotNullExpressionValue(outputData, "dataBuilder.build()");
            failure = Result.failure(outputData);
            result = "failure(workDataOf(Wildc\u2026SON.key to body.message))";
        }
        Intrinsics.checkNotNullExpressionValue(failure, result);
        return failure;
    }

    /**
     * ワイルドカードビーコン取得処理
     *
     * URLリクエスト
     * uuid=xxxx&major=xxx&minor=xxx&userdevice_id=xxx
     */
    @Override
    public ListenableWorker.Result doWork() {
        Logger.INSTANCE.log("WildcardBeaconWorker", "ワイルドカードビーコン取得開始");

        // API key and user ID come from the device store and auth status from the app state, not
        // from the input Data.
        DeviceInfo deviceInfo = DeviceStore.INSTANCE.getInstance().getDeviceInfo();
        LocationInfo locationInfo = AppStateHolder.INSTANCE.getInstance().getLocationInfo();
        String apiKey = deviceInfo.getApiKey();
        long userId = deviceInfo.getUserId();
        // Missing string inputs become empty strings and missing numbers become 0 or 0.0, so an
        // unset UUID is sent as "uuid=" rather than failing the run.
        String uuid = getInputData().getString(BeaconInputKey.UUID.getKey());
        if (uuid == null) {
            uuid = "";
        }
        int major = getInputData().getInt(BeaconInputKey.MAJOR.getKey(), 0);
        int minor = getInputData().getInt(BeaconInputKey.MINOR.getKey(), 0);
        // rssi, altitude, accuracies, time lag and distance are only sent to the server;
        // handleResponse receives just the identifiers, the address and latitude/longitude.
        int rssi = getInputData().getInt(BeaconInputKey.RSSI.getKey(), 0);
        double latitude = getInputData().getDouble(BeaconInputKey.LATITUDE.getKey(), 0.0);
        double longitude = getInputData().getDouble(BeaconInputKey.LONGITUDE.getKey(), 0.0);
        double altitude = getInputData().getDouble(BeaconInputKey.ALTITUDE.getKey(), 0.0);
        String address = getInputData().getString(BeaconInputKey.ADDRESS.getKey());
        if (address == null) {
            address = "";
        }
        double horizontalAccuracy = getInputData().getDouble(BeaconInputKey.ACCURACY_HORIZONTAL.getKey(), 0.0);
        double verticalAccuracy = getInputData().getDouble(BeaconInputKey.ACCURACY_ALTITUDE.getKey(), 0.0);
        int timelag = getInputData().getInt(BeaconInputKey.TIMELAG.getKey(), 0);
        double distance = getInputData().getDouble(BeaconInputKey.DETECTED_DISTANCE.getKey(), 0.0);
        // FINDERを取得する
        String prefinder = DeviceInfoProvider.instance.getFinder();

        // The finder value above is read even for runs that then fail here. Checks run in a fixed
        // order: API key, then auth status, then user ID. The first check that fails decides the
        // reason.
        if (apiKey.length() == 0) {
            /* APIキーなしの場合 */
            Pair[] pairs = {TuplesKt.to(BeaconErrorKey.FAILURE_REASON.getKey(), "Not found API Key.")};
            Data.Builder dataBuilder = new Data.Builder();
            for (Pair pair : pairs) {
                dataBuilder.put((String) pair.getFirst(), pair.getSecond());
            }
            Data outputData = dataBuilder.build();
            Intrinsics.checkNotNullExpressionValue(outputData, "dataBuilder.build()");
            ListenableWorker.Result failure = Result.failure(outputData);
            Intrinsics.checkNotNullExpressionValue(failure, "failure(workDataOf(Wildc\u2026to \"Not found API Key.\"))");
            return failure;
        }
        // Only an auth status of exactly 1 lets the request go ahead.
        if (locationInfo.getAuthStatus() != 1) {
            Pair[] pairs = {TuplesKt.to(BeaconErrorKey.FAILURE_REASON.getKey(), "Not authrised.")};
            Data.Builder dataBuilder = new Data.Builder();
            for (Pair pair : pairs) {
                dataBuilder.put((String) pair.getFirst(), pair.getSecond());
            }
            Data outputData = dataBuilder.build();
            Intrinsics.checkNotNullExpressionValue(outputData, "dataBuilder.build()");
            ListenableWorker.Result failure = Result.failure(outputData);
            Intrinsics.checkNotNullExpressionValue(failure, "failure(workDataOf(Wildc\u2026key to \"Not authrised.\"))");
            return failure;
        }
        // A user ID of 0 counts as missing.
        if (userId == 0L) {
            Pair[] pairs = {TuplesKt.to(BeaconErrorKey.FAILURE_REASON.getKey(), "Not found userId.")};
            Data.Builder dataBuilder = new Data.Builder();
            for (Pair pair : pairs) {
                dataBuilder.put((String) pair.getFirst(), pair.getSecond());
            }
            Data outputData = dataBuilder.build();
            Intrinsics.checkNotNullExpressionValue(outputData, "dataBuilder.build()");
            ListenableWorker.Result failure = Result.failure(outputData);
            Intrinsics.checkNotNullExpressionValue(failure, "failure(workDataOf(Wildc\u2026 to \"Not found userId.\"))");
            return failure;
        }

        // Values are concatenated as they are, with no encoding step here. Numbers use Java's
        // default string forms, so major 1, minor 2 and latitude 35.0 give
        // "...&major=1&minor=2&...&lat=35.0&...".
        String params =
                "uuid=" + uuid + "&major=" + major + "&minor=" + minor + "&rssi=" + rssi + "&lat=" + latitude + "&lng=" + longitude + "&address=" + address + "&userdevice_id=" + userId + "&" + "key=" + apiKey + "&" + "alt=" + altitude + "&" + "acch=" + horizontalAccuracy + "&" + "acca=" + verticalAccuracy;
        // Time lag, detected distance and finder are appended after the acca field.
        params = params + "&timelag=" + timelag + "&detected_distance=" + distance + "&finder=" + prefinder;
        // An IOException from the request is not caught here and leaves doWork, which WorkManager
        // records as a failure.
        JSONObject result = ApiClient.INSTANCE.post(BeaconConfig.accessor.getWildcardBeaconInfoUrl(), params);

        // Passes on the same uuid, major, minor, address and coordinates that were sent, so the
        // saved records match the request.
        return handleResponse(result, uuid, major, minor, address, latitude, longitude);
    }

    /**
     * Holds no state; the public constructor taking a DefaultConstructorMarker only delegates to
     * the private one and creates the static companion field.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }

}
