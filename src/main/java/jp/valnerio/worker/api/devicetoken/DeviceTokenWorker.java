/*
 * Registers a device push token with the server from a WorkManager job, using retries while the
 * device is not yet ready. doWork fails for good once the attempt count passes ten, and asks for a
 * retry while auth status is not 1 or while neither terms agreement nor an enabled scan config is
 * present. With no token input it fails outright; otherwise it posts token, user id and API key as
 * a form body. parseResponse turns the reply into success, retry or failure. The worker holds no
 * state of its own beyond its context.
 */
package jp.valnerio.worker.api.devicetoken;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.geo.config.BeaconConfig;

import java.io.IOException;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import model.DeviceInfo;
import model.LocationInfo;
import model.ScanConfig;

import org.json.JSONObject;

import core.AppInitializer;

import app.beacon.log.AppStateHolder;
import app.beacon.log.AuthStore;
import app.beacon.log.DeviceStore;

import token.DeviceTokenErrorKey;
import token.DeviceTokenParamKey;
import token.DeviceTokenResponse;

import util.ApiClient;
import util.Logger;

public final class DeviceTokenWorker extends Worker {
    public static final Companion Companion = new Companion(null);
    private final Context context;

    public DeviceTokenWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(workerParameters, "workerParameters");
        this.context = context;
        // Runs app initialization on every construction with the given context.
        AppInitializer.Companion.initialize(context);
    }

    @Override // androidx.work.Worker
    public ListenableWorker.Result doWork() {
        ListenableWorker.Result failure;
        String str;
        Logger.INSTANCE.log("DeviceTokenWorker", "デバイストークン登録開始");
        // The run attempt count starts at 0 and grows with each retry, so attempts 0 through 10
        // proceed and the eleventh retry fails here.
        if (getRunAttemptCount() > 10) {
            Pair[] pairArr = {TuplesKt.to(DeviceTokenErrorKey.FAILURE_REASON.getKey(), "Limit retry.")};
            Data.Builder builder = new Data.Builder();
            int i = 0;
            while (i < 1) {
                Pair pair = pairArr[i];
                i++;
                builder.put((String) pair.component1(), pair.component2());
            }
            Data build = builder.build();
            Intrinsics.checkNotNullExpressionValue(build, "dataBuilder.build()");
            failure = ListenableWorker.Result.failure(build);
            str = "failure(workDataOf(Devic…N.key to \"Limit retry.\"))";
        } else {
            // All three state objects are read fresh from shared singletons, so state that changes
            // between retries is seen on the next attempt.
            DeviceInfo deviceInfo = DeviceStore.INSTANCE.getInstance().getDeviceInfo();
            LocationInfo locationInfo = AppStateHolder.INSTANCE.getInstance().getLocationInfo();
            ScanConfig scanConfig = AuthStore.INSTANCE.getInstance().getScanConfig();
            // Any auth status other than 1 asks WorkManager to retry with its backoff; each such
            // retry counts toward the attempt limit above.
            if (locationInfo.getAuthStatus() != 1) {
                ListenableWorker.Result retry = ListenableWorker.Result.retry();
                Intrinsics.checkNotNullExpressionValue(retry, "retry()");
                return retry;
            } else if (deviceInfo.getTermsAgreed() > 0 || scanConfig.isEnabled()) {
                String token = getInputData().getString(DeviceTokenParamKey.TOKEN.getKey());
                // Input data stays the same for every attempt of a work request, so a missing
                // token fails at once instead of retrying.
                if (token == null) {
                    Pair[] pairArr2 = {TuplesKt.to(DeviceTokenErrorKey.FAILURE_REASON.getKey(), "Not found token.")};
                    Data.Builder builder2 = new Data.Builder();
                    int i2 = 0;
                    while (i2 < 1) {
                        Pair pair2 = pairArr2[i2];
                        i2++;
                        builder2.put((String) pair2.component1(), pair2.component2());
                    }
                    Data build2 = builder2.build();
                    Intrinsics.checkNotNullExpressionValue(build2, "dataBuilder.build()");
                    failure = ListenableWorker.Result.failure(build2);
                    str = "failure(workDataOf(Devic…y to \"Not found token.\"))";
                } else {
                    // Form body in a fixed order, e.g. token=t1&userdevice_id=42&key=abc; values
                    // are not URL-encoded.
                    String params = "token=" + token + "&userdevice_id=" + deviceInfo.getUserId() + "&key=" + deviceInfo.getApiKey();
                    // the API key is kept out of the log
                    Logger.INSTANCE.log("DeviceTokenWorker", Intrinsics.stringPlus("param: ", params.replace("&key=" + deviceInfo.getApiKey(), "&key=***")));
                    // The blocking post's reply decides the job result through parseResponse.
                    return parseResponse(ApiClient.INSTANCE.post(BeaconConfig.accessor.getRegisterDeviceTokenUrl(), params));
                }
            } else {
                ListenableWorker.Result retry2 = ListenableWorker.Result.retry();
                Intrinsics.checkNotNullExpressionValue(retry2, "retry()");
                return retry2;
            }
        }
        Intrinsics.checkNotNullExpressionValue(failure, str);
        return failure;
    }

    public final ListenableWorker.Result parseResponse(JSONObject body) {
        ListenableWorker.Result failure;
        String str;
        DeviceTokenResponse parse = DeviceTokenResponse.Companion.parse(body);
        // An empty or unparsable reply is retried rather than failed, so it uses the same attempt
        // budget as the readiness checks.
        if (parse == null) {
            ListenableWorker.Result retry = ListenableWorker.Result.retry();
            Intrinsics.checkNotNullExpressionValue(retry, "retry()");
            return retry;
        } else if (StringsKt.equals(parse.getStatus(), "ok", true)) {
            Logger.INSTANCE.log("DeviceTokenWorker", "デバイストークン登録完了");
            failure = ListenableWorker.Result.success();
            str = "success()";
        } else {
            // A non-ok status logs the full reply and fails with the server's message as the
            // reason; this case is not retried.
            Logger.INSTANCE.log("DeviceTokenWorker", Intrinsics.stringPlus("", body));
            Pair[] pairArr = {TuplesKt.to(DeviceTokenErrorKey.FAILURE_REASON.getKey(), parse.getMessage())};
            Data.Builder builder = new Data.Builder();
            int i = 0;
            while (i < 1) {
                Pair pair = pairArr[i];
                i++;
                builder.put((String) pair.component1(), pair.component2());
            }
            Data build = builder.build();
            Intrinsics.checkNotNullExpressionValue(build, "dataBuilder.build()");
            failure = ListenableWorker.Result.failure(build);
            str = "failure(workDataOf(Devic…SON.key to body.message))";
        }
        Intrinsics.checkNotNullExpressionValue(failure, str);
        return failure;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
