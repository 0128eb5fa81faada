/*
 * Fetches notified contents for the current device from the server in a WorkManager job and keeps
 * the raw JSON reply in shared preferences. The constructor builds a preference-backed string
 * store under a key taken from the config accessor, then runs app initialization. doWork reads
 * device credentials and paging inputs, posts a form-encoded query and hands the reply to
 * parseResponse, whose result becomes the job's result. The store is written only when the reply
 * status is ok, so a failed run leaves the previously stored body unchanged. Each failure result
 * carries its reason string under the single failure-reason key.
 */
package jp.valnerio.worker.api.content;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.geo.config.BeaconConfig;

import contents.ApiErrorKey;
import contents.ApiParamKey;
import contents.ApiResponse;

import java.io.IOException;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;
import kotlin.text.StringsKt;

import model.DeviceInfo;

import org.json.JSONObject;

import prefs.ChannelIdStore;

import settings.PrefsProvider;

import core.AppInitializer;

import app.beacon.log.DeviceStore;

import util.ApiClient;
import util.Logger;

public final class NotifiedContentWorker extends Worker {
    /**
     * Property reference passed to the preference store on each write; its one entry names the
     * notifiedContentResponse property.
     */
    static final KProperty<?>[] $$delegatedProperties = {Reflection.mutableProperty1(new MutablePropertyReference1Impl(NotifiedContentWorker.class, "notifiedContentResponse", "getNotifiedContentResponse()Ljava/lang/String;", 0))};
    public static final Companion Companion = new Companion(null);
    private final Context context;
    /**
     * String store for the reply body under the configured key, with an empty-string default; only
     * setNotifiedContentResponse writes it.
     */
    private final ChannelIdStore notifiedContentPref;
    private final SharedPreferences pref;

    public NotifiedContentWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(workerParameters, "workerParameters");
        this.context = context;
        SharedPreferences prefs = PrefsProvider.getPrefs(context);
        this.pref = prefs;
        Intrinsics.checkNotNullExpressionValue(prefs, "pref");
        // The key comes from the shared config accessor, so any code that reads the stored body
        // has to use the same accessor key.
        String notifiedResponseBodyKey = BeaconConfig.accessor.getNotifiedResponseBodyKey();
        this.notifiedContentPref = new ChannelIdStore(prefs, notifiedResponseBodyKey, "");
        // Initialization runs on every construction with this worker's context, before WorkManager
        // calls doWork.
        AppInitializer.Companion.initialize(context);
    }

    @Override // androidx.work.Worker
    public ListenableWorker.Result doWork() {
        Data build;
        ListenableWorker.Result failure;
        String str;
        Logger.INSTANCE.log("NotifiedContentWorker", "通知コンテンツ取得開始");
        // Credentials come from a shared device singleton; its API key and user id decide whether
        // any request is made.
        DeviceInfo deviceInfo = DeviceStore.INSTANCE.getInstance().getDeviceInfo();
        // Missing integer inputs default to 0, so a caller that omits page or page size sends
        // page=0 and page_size=0.
        int sendCategory = getInputData().getInt(ApiParamKey.SEND_CATEGORY.getKey(), 0);
        int page = getInputData().getInt(ApiParamKey.PAGE.getKey(), 0);
        int pageSize = getInputData().getInt(ApiParamKey.PAGE_SIZE.getKey(), 0);
        // Missing from and to inputs come back null, and appending a null Object writes the text
        // null, giving from=null and to=null in the query.
        String from = getInputData().getString(ApiParamKey.FROM.getKey());
        String to = getInputData().getString(ApiParamKey.TO.getKey());
        String apiKey = deviceInfo.getApiKey();
        long userId = deviceInfo.getUserId();
        // An empty API key ends the job as a failure with no retry; the reason text goes into the
        // output Data.
        if (apiKey.length() == 0) {
            Pair[] pairArr = {TuplesKt.to(ApiErrorKey.FAILURE_REASON.getKey(), "Not found API Key.")};
            Data.Builder builder = new Data.Builder();
            int i4 = 0;
            // Copies the single reason pair into the builder; the loop body runs exactly once.
            while (i4 < 1) {
                Pair pair = pairArr[i4];
                i4++;
                builder.put((String) pair.component1(), pair.component2());
            }
            build = builder.build();
            Intrinsics.checkNotNullExpressionValue(build, "dataBuilder.build()");
            failure = ListenableWorker.Result.failure(build);
            str = "failure(workDataOf(Notif…to \"Not found API Key.\"))";
        } else if (userId == 0) {
            Pair[] pairArr2 = {TuplesKt.to(ApiErrorKey.FAILURE_REASON.getKey(), "Not found userId.")};
            Data.Builder builder2 = new Data.Builder();
            int i5 = 0;
            while (i5 < 1) {
                Pair pair2 = pairArr2[i5];
                i5++;
                builder2.put((String) pair2.component1(), pair2.component2());
            }
            build = builder2.build();
            Intrinsics.checkNotNullExpressionValue(build, "dataBuilder.build()");
            failure = ListenableWorker.Result.failure(build);
            str = "failure(workDataOf(Notif… to \"Not found userId.\"))";
        } else {
            // Builds the form body in a fixed order, e.g.
            // key=abc&userdevice_id=42&send_category=1&page=0&page_size=20&from=x&to=y; values are
            // appended as they are, without URL encoding.
            String keyParam = "key=" + apiKey;
            StringBuilder sb = new StringBuilder();
            sb.append(keyParam);
            sb.append("&userdevice_id=");
            sb.append(userId);
            String sb2 = sb.toString();
            StringBuilder sb3 = new StringBuilder();
            sb3.append(sb2);
            sb3.append("&send_category=");
            sb3.append(sendCategory);
            String sb4 = sb3.toString();
            StringBuilder sb5 = new StringBuilder();
            sb5.append(sb4);
            sb5.append("&page=");
            sb5.append(page);
            String sb6 = sb5.toString();
            StringBuilder sb7 = new StringBuilder();
            sb7.append(sb6);
            sb7.append("&page_size=");
            sb7.append(pageSize);
            String sb8 = sb7.toString();
            StringBuilder sb9 = new StringBuilder();
            sb9.append(sb8);
            sb9.append("&from=");
            sb9.append((Object) from);
            String sb10 = sb9.toString();
            StringBuilder sb11 = new StringBuilder();
            sb11.append(sb10);
            sb11.append("&to=");
            sb11.append((Object) to);
            String params = sb11.toString();
            // the API key is kept out of the log
            Logger.INSTANCE.log("NotifiedContentWorker", Intrinsics.stringPlus("param: ", params.replace(keyParam, "key=***")));
            // The post blocks this worker thread, and its JSON reply goes straight to
            // parseResponse.
            return parseResponse(ApiClient.INSTANCE.post(BeaconConfig.accessor.getNotifiedContentsUrl(), params));
        }
        // The non-null check uses the description string chosen in the branch above as its
        // message.
        Intrinsics.checkNotNullExpressionValue(failure, str);
        return failure;
    }

    public final ListenableWorker.Result parseResponse(JSONObject body) {
        ListenableWorker.Result failure;
        String str;
        Data build;
        // A null result from ApiResponse.parse is reported as a missing response body.
        ApiResponse parse = ApiResponse.Companion.parse(body);
        if (parse == null) {
            Pair[] pairArr = {TuplesKt.to(ApiErrorKey.FAILURE_REASON.getKey(), "response.body is null.")};
            Data.Builder builder = new Data.Builder();
            int i = 0;
            while (i < 1) {
                Pair pair = pairArr[i];
                i++;
                builder.put((String) pair.component1(), pair.component2());
            }
            build = builder.build();
            Intrinsics.checkNotNullExpressionValue(build, "dataBuilder.build()");
            failure = ListenableWorker.Result.failure(build);
            str = "failure(workDataOf(Notif…response.body is null.\"))";
        } else if (StringsKt.equals(parse.getStatus(), "ok", true)) {
            // Stores the whole reply text, status field included, so readers of the store get the
            // full envelope rather than just its payload.
            setNotifiedContentResponse(String.valueOf(body));
            failure = ListenableWorker.Result.success();
            str = "success()";
        } else {
            // Logs the whole reply, then fails with the server's message as the reason; no retry
            // is requested.
            Logger.INSTANCE.log("NotifiedContentWorker", Intrinsics.stringPlus("", body));
            Pair[] pairArr2 = {TuplesKt.to(ApiErrorKey.FAILURE_REASON.getKey(), parse.getMessage())};
            Data.Builder builder2 = new Data.Builder();
            int i2 = 0;
            while (i2 < 1) {
                Pair pair2 = pairArr2[i2];
                i2++;
                builder2.put((String) pair2.component1(), pair2.component2());
            }
            build = builder2.build();
            Intrinsics.checkNotNullExpressionValue(build, "dataBuilder.build()");
            failure = ListenableWorker.Result.failure(build);
            str = "failure(workDataOf(Notif…SON.key to body.message))";
        }
        Intrinsics.checkNotNullExpressionValue(failure, str);
        return failure;
    }

    /**
     * The non-null check rejects a null argument before the preference store is written.
     */
    public final void setNotifiedContentResponse(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.notifiedContentPref.setValue(this, $$delegatedProperties[0], str);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
