/*
 * Every 500 ms, one background thread checks whether the system reports this app's uid as not
 * responding. When it does, the main thread's stack trace is logged once for each distinct trace.
 * start schedules monitorTask, which calls checkProcessErrors; that method gets the
 * ActivityManager and passes it to reportProcessErrors. lastErrorMessage is the state shared
 * between runs and holds back repeated traces. Each entry point returns at once while
 * ErrorReporter has this class disabled.
 */
package app.monitor

import android.app.ActivityManager
import android.content.Context
import android.os.Looper
import android.os.Process
import core.AppContext
import diagnostics.Logger
import diagnostics.ThreadUtils
import errors.ErrorReporter
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * プロセス状態監視クラス。
 */
object ProcessErrorMonitor {
    /**
     * Each error entry is compared with this uid, so only processes running under this app's uid
     * are reported.
     */
    private val uid = Process.myUid()
    /**
     * One thread runs the scheduled checks one after another, so runs started by start never
     * overlap.
     */
    private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    /**
     * Holds the last trace that was logged and starts empty.
     */
    private var lastErrorMessage = ""

    private val monitorTask = Runnable { checkProcessErrors() }

    private fun checkProcessErrors() {
        if (ErrorReporter.isDisabled(ProcessErrorMonitor::class.java)) return
        try {
            // The system service is cast to ActivityManager before the check.
            reportProcessErrors(AppContext.getContext().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
        } catch (e: Exception) {
            // プロセス状態監視ではエラーを投げない。
        } catch (t: Throwable) {
            // An ordinary Exception is dropped silently, while any other Throwable, such as an
            // Error, goes to ErrorReporter.
            ErrorReporter.report(t, ProcessErrorMonitor::class.java)
        }
    }

    @JvmStatic
    fun reportProcessErrors(am: ActivityManager?) {
        if (ErrorReporter.isDisabled(ProcessErrorMonitor::class.java)) return
        try {
            // A null manager or a null list leaves nothing to check.
            val list = am?.processesInErrorState
            if (list != null) {
                list@ for (e in list) {
                    // Only entries marked as not responding under this app's uid go on to logging.
                    if (e.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING
                        && e.uid == uid
                    ) {
                        val mainThread = Looper.getMainLooper().thread
                        val text = ThreadUtils.getStackTrace(mainThread)
                        // The trace is skipped when it equals the last logged one or when
                        // ThreadUtils does not monitor the main thread, so a stall seen on several
                        // ticks with an unchanged trace is logged once.
                        if (text == lastErrorMessage
                            || !ThreadUtils.isMonitored(mainThread)
                        ) continue@list
                        lastErrorMessage = text
                        // The system's short message becomes the log title and the main thread
                        // trace becomes its body.
                        Logger.Builder.create(e.shortMsg, text).save()
                    }
                }
            }
        } catch (t: Throwable) {
            ErrorReporter.report(t, ProcessErrorMonitor::class.java)
        }
    }

    /**
     * 監視開始処理。
     */
    @JvmStatic
    fun start() {
        if (ErrorReporter.isDisabled(ProcessErrorMonitor::class.java)) return
        try {
            // The first run starts at once and then repeats every 500 ms, and each call to start
            // adds another repeating task on the same thread.
            executor.scheduleAtFixedRate(monitorTask, 0, 500, TimeUnit.MILLISECONDS)
        } catch (t: Throwable) {
            ErrorReporter.report(t, ProcessErrorMonitor::class.java)
        }
    }
}
