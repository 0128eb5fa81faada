/*
 * Fetches the user's status from the server inside a WorkManager worker. doWork first rejects the
 * run when the device has no API key or the auth status is not 1, then posts the API key to the
 * status URL and hands the JSON reply to handleResponse. handleResponse parses the reply. On an
 * "ok" status it stores the returned data in AuthStore, records the user ID and fetch time in
 * AppStateHolder and reports success. Every other outcome becomes a failure whose output Data
 * holds a reason under the FAILURE_REASON key.
 */
package jp.valnerio.worker.api.userstatus;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import be.UserStatusData;
import be.UserStatusErrorKey;
import be.UserStatusResponse;

import app.geo.config.BeaconConfig;

import kotlin.Pair;
import kotlin.TuplesKt;

import app.beacon.log.AppStateHolder;
import app.beacon.log.AuthStore;
import app.beacon.log.DeviceStore;

import java.io.IOException;

import model.DeviceInfo;
import model.LocationInfo;

import org.json.JSONObject;

import core.AppInitializer;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

import util.ApiClient;
import util.Logger;

import kotlin.text.StringsKt;

/**
 * ステータス取得処理をWorkerプロセスで実行する
 *
 */
public final class UserStatusWorker extends Worker {
    public static final Companion companion = new Companion(null);

    private final Context context;

    public UserStatusWorker(Context context, WorkerParameters workerParameters) {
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
    public final ListenableWorker.Result handleResponse(JSONObject body) {
        ListenableWorker.Result failure;
        // result only holds the text used by the null check at the end; that check throws if the
        // chosen Result is null.
        String result;
        // A null parse result fails with the fixed "response.body is null." reason; a non-null
        // result goes on to the status check.
        UserStatusResponse parse = UserStatusResponse.companion.parse(body);
        if (parse == null) {
            Pair[] pairs = {TuplesKt.to(UserStatusErrorKey.FAILURE_REASON.getKey(), "response.body is null.")};
            Data.Builder dataBuilder = new Data.Builder();
            for (Pair pair : pairs) {
                dataBuilder.put((String) pair.getFirst(), pair.getSecond());
            }
            Data data = dataBuilder.build();
            Intrinsics.checkNotNullExpressionValue(data, "dataBuilder.build()");
            failure = Result.failure(data);
            result = "failure(workDataOf(UserS\u2026response.body is null.\"))";
        } else if (StringsKt.equals(parse.getStatus(), "ok", true)) {
            // The status is compared ignoring case, so "OK" also takes this branch.
            UserStatusData data = parse.getData();
            Logger logger = Logger.INSTANCE;
            logger.log("UserStatusWorker", Intrinsics.stringPlus("onPostExecute data:", data));

            /* 取得した情報をストレージへ保存 */
            AuthStore.INSTANCE.getInstance().save(data);

            /* ユーザIDと最終ステータス取得時刻をセットしておく */
            AppStateHolder.updateLocationInfo$default(AppStateHolder.INSTANCE.getInstance(), null, null, null, null, null, data.getUserId(), System.currentTimeMillis(), null, null, null, null, null, null, null, null, null, null, null, null, null, 1048479, null);

            logger.log("UserStatusWorker", "ユーザーステータス取得完了");

            // Success carries no output Data; the effect of the run is the state saved above.
            failure = Result.success();
            result = "success()";
        } else {
            // Any other status logs the whole raw body and passes the server's message through as
            // the failure reason, e.g. a status of "error" with message "expired" yields
            // FAILURE_REASON = "expired".
            Logger.INSTANCE.log("UserStatusWorker", Intrinsics.stringPlus("", body));
            Pair[] pairs = {TuplesKt.to(UserStatusErrorKey.FAILURE_REASON.getKey(), parse.getMessage())};
            Data.Builder dataBuilder = new Data.Builder();
            for (Pair pair : pairs) {
                dataBuilder.put((String) pair.getFirst(), pair.getSecond());
            }
            Data data = dataBuilder.build();
            Intrinsics.checkNotNullExpressionValue(data, "dataBuilder.build()");
            failure = Result.failure(data);
            result = "failure(workDataOf(UserS\u2026SON.key to body.message))";
        }
        Intrinsics.checkNotNullExpressionValue(failure, result);
        return failure;
    }

    /**
     * ステータス取得処理
     *
     */
    @Override
    public ListenableWorker.Result doWork() {
        Logger.INSTANCE.log("UserStatusWorker", "ユーザーステータス取得開始");

        // Both are read from singleton stores at run time, not from the worker's input Data.
        DeviceInfo deviceInfo = DeviceStore.INSTANCE.getInstance().getDeviceInfo();
        LocationInfo locationInfo = AppStateHolder.INSTANCE.getInstance().getLocationInfo();

        // Checks run in order, so a run with no key and no authorization reports only the missing
        // key.
        if (deviceInfo.getApiKey().length() == 0) {
            /* APIキーなしの場合 */
            Pair[] pairs = {TuplesKt.to(UserStatusErrorKey.FAILURE_REASON.getKey(), "Not found API Key.")};
            Data.Builder dataBuilder = new Data.Builder();
            for (Pair pair : pairs) {
                dataBuilder.put((String) pair.getFirst(), pair.getSecond());
            }
            Data data = dataBuilder.build();
            Intrinsics.checkNotNullExpressionValue(data, "dataBuilder.build()");
            ListenableWorker.Result failure = Result.failure(data);
            Intrinsics.checkNotNullExpressionValue(failure, "failure(workDataOf(UserS\u2026to \"Not found API Key.\"))");
            return failure;
        }
        // Only an auth status of exactly 1 lets the request go ahead; 0, 2 or any other value
        // fails.
        if (locationInfo.getAuthStatus() != 1) {
            Pair[] pairs = {TuplesKt.to(UserStatusErrorKey.FAILURE_REASON.getKey(), "Not authrised.")};
            Data.Builder dataBuilder = new Data.Builder();
            for (Pair pair : pairs) {
                dataBuilder.put((String) pair.getFirst(), pair.getSecond());
            }
            Data data = dataBuilder.build();
            Intrinsics.checkNotNullExpressionValue(data, "dataBuilder.build()");
            ListenableWorker.Result failure = Result.failure(data);
            Intrinsics.checkNotNullExpressionValue(failure, "failure(workDataOf(UserS\u2026key to \"Not authrised.\"))");
            return failure;
        }
        // The request body is just the single form field key=<API key>, e.g. "key=abc" for an API
        // key of "abc".
        String params = Intrinsics.stringPlus("key=", deviceInfo.getApiKey());

        // An IOException from the request is not caught here and leaves doWork, which WorkManager
        // records as a failure.
        JSONObject result = ApiClient.INSTANCE.post(BeaconConfig.accessor.getStatusUrl(), params);

        // handleResponse parses the reply and turns it into the final Result.
        return handleResponse(result);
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
