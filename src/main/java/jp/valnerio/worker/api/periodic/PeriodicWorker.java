/*
 * Runs one periodic job: each run gets the BbManager instance for the context and calls its
 * refresh. It reports success to WorkManager unless an Exception escapes, and in that case it
 * returns a failure that carries an unknown-error message.
 */
package jp.valnerio.worker.api.periodic;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import sendlog.SendLogErrorKey;

import app.geo.config.BeaconConfig;

import kotlin.Pair;
import kotlin.TuplesKt;

import jp.valnerio.manager.BbManager;

import core.AppInitializer;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

import util.Logger;

/**
 * 定期実行を行うWorker
 *
 * 実行は、{@link BbManager}に委譲される
 */
public final class PeriodicWorker extends Worker {
    public static final Companion companion = new Companion(null);

    private final Context context;

    public PeriodicWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(workerParameters, "workerParameters");
        this.context = context;
        // Runs in every instance WorkManager creates, before doWork, so initialization repeats on
        // each scheduled run.
        AppInitializer.Companion.initialize(context);
    }

    /**
     * 周期ジョブ実行処理
     */
    @Override
    public ListenableWorker.Result doWork() {
        Logger.INSTANCE.log("PeriodicWorker", "定期処理実行");
        try {
            BbManager bbManager = BbManager.Companion.getInstance(context);
            // A null manager skips the refresh but still falls through to success.
            if (bbManager != null) {
                BbManager.refresh$default(bbManager, false, 1, null);
            }
        } catch (Exception e) {
            // The exception itself is only printed; the failure output carries a fixed
            // unknown-error message under the FAILURE_REASON key, not the exception text.
            e.printStackTrace();
            Pair[] pairs = {TuplesKt.to(SendLogErrorKey.FAILURE_REASON.getKey(), BeaconConfig.accessor.getUnknownErrorMessage())};
            Data.Builder dataBuilder = new Data.Builder();
            for (Pair pair : pairs) {
                dataBuilder.put((String) pair.getFirst(), pair.getSecond());
            }
            Data data = dataBuilder.build();
            Intrinsics.checkNotNullExpressionValue(data, "dataBuilder.build()");
            ListenableWorker.Result failure = Result.failure(data);
            Intrinsics.checkNotNullExpressionValue(failure, "failure(workDataOf(SendL\u2026efine.MSG_UNKNOWN_ERROR))");
            return failure;
        }
        ListenableWorker.Result success = Result.success();
        Intrinsics.checkNotNullExpressionValue(success, "success()");
        return success;
    }

    /**
     * Holds no state; the public constructor taking a DefaultConstructorMarker only delegates to
     * the private one, and it is what creates the static companion field.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }

}
