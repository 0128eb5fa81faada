/*
 * Exercises ProcessErrorMonitor against a shadow ActivityManager whose process-error list and poll
 * latch the tests set. Results are checked in the file Logger writes in the app's files directory.
 * setUp resets the app and runs its initialization, which starts the monitor. tearDown clears the
 * shadow's fields and ErrorReporter's static disabled set, so later tests see an enabled monitor.
 * The boot test checks that BootReceiver is the registered receiver for the boot broadcast and
 * that it accepts a null intent.
 */
package app.monitor;

import static android.app.ActivityManager.ProcessErrorStateInfo.CRASHED;
import static android.app.ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.ProcessErrorStateInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import core.AppInitializer;
import diagnostics.Logger;
import errors.ErrorReporter;
import jp.co.cylalix.chuun.AppHarness;
import jp.co.cylalix.chuun.dev2.BootReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** ProcessErrorMonitor (polling ActivityManager's processes in error) and BootReceiver. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.ProcessErrors.class)
public class MonitorTest {
    private Context ctx;
    private File file;

    @Before
    public void setUp() throws Exception {
        ctx = AppHarness.reset();
        AppInitializer.Companion.initialize(ctx); // the app's own start starts the monitor
        file = new File(ctx.getFilesDir(), Logger.FILE_NAME);
    }

    /** ErrorReporter's disabled set is static: enable the monitor again for the next test. */
    @After
    public void tearDown() throws Exception {
        AppHarness.ProcessErrors.list = null;
        AppHarness.ProcessErrors.polls = null;
        Field disabled = ErrorReporter.class.getDeclaredField("disabled");
        disabled.setAccessible(true);
        ((Set<?>) disabled.get(null)).clear();
    }

    private static ProcessErrorStateInfo error(int condition, int uid, String msg) {
        ProcessErrorStateInfo info = new ProcessErrorStateInfo();
        info.condition = condition;
        info.uid = uid;
        info.shortMsg = msg;
        return info;
    }

    @Test
    public void notRespondingSavesTheMainThreadStackOnce() throws Exception {
        int me = Process.myUid();
        AppHarness.ProcessErrors.polls = new CountDownLatch(4);
        // Only the last entry is a NOT_RESPONDING error for this app's uid. The first is a crash
        // and the second belongs to another uid, so exactly one report is expected.
        AppHarness.ProcessErrors.list = List.of(error(CRASHED, me, "crash"), error(NOT_RESPONDING, me + 1, "other"),
                error(NOT_RESPONDING, me, "hang"));
        // seen by three polls while the main thread (this one) waits here
        assertTrue(AppHarness.ProcessErrors.polls.await(10, TimeUnit.SECONDS));
        List<String> lines = Files.readAllLines(file.toPath());
        // Each saved report starts with a "--- " header line. Exactly one header, despite several
        // polls, shows the hang is written once.
        assertEquals(1, lines.stream().filter(l -> l.startsWith("--- ")).count());
        assertTrue(lines.get(0).endsWith(" hang"));
        // The line after the header is the top of the main thread's stack, which is parked in the
        // latch's await.
        assertTrue(lines.get(1).contains("Unsafe.park"));
        // The saved stack reaches down to this test method, which shows it is the main thread's
        // stack.
        assertTrue(lines.stream().anyMatch(l -> l.contains(".notRespondingSavesTheMainThreadStackOnce(")));
    }

    @Test
    public void aThrowableDisablesTheMonitor() throws Exception {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // A list holding null makes the monitor throw while reading it, and ErrorReporter answers
        // by disabling the monitor.
        AppHarness.ProcessErrors.list = Arrays.asList((ProcessErrorStateInfo) null);
        ProcessErrorMonitor.reportProcessErrors(am);
        assertTrue(ErrorReporter.isDisabled(ProcessErrorMonitor.class));
        Thread.sleep(600); // a background poll already past its disabled check finishes first
        AppHarness.ProcessErrors.list = List.of(error(NOT_RESPONDING, Process.myUid(), "hang"));
        // Once disabled, the monitor ignores even a real hang for this uid, so no log file is
        // created.
        ProcessErrorMonitor.reportProcessErrors(am);
        Thread.sleep(600);
        assertFalse(file.exists());
    }

    @Test
    public void bootReceiverTakesBroadcastsAndNull() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // Confirms the manifest registers BootReceiver for ACTION_BOOT_COMPLETED before the
        // broadcast is sent.
        assertEquals(BootReceiver.class.getName(), ctx.getPackageManager().queryBroadcastReceivers(boot, 0).get(0).activityInfo.name);
        ctx.sendBroadcast(boot);
        // Idling the main looper delivers the broadcast, so onReceive runs inside the test.
        shadowOf(Looper.getMainLooper()).idle();
        // No assertion follows: the call passes as long as a null intent doesn't throw.
        new BootReceiver().onReceive(ctx, null);
    }
}
