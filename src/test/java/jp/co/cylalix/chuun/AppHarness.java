package jp.co.cylalix.chuun;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import stub.api.WebApiStub;

/**
 * What the tests and the start script share: the web API stand-in, a fresh app state, the radio.
 */
public final class AppHarness {
    private static final String[] SINGLETONS = {"core.AppInitializer", "app.beacon.log.GeoDao", "app.beacon.log.LogStore",
            "app.beacon.log.DeviceStore", "app.beacon.log.AuthStore", "app.beacon.log.MonitorStore", "app.beacon.log.AppStateHolder",
            "app.beacon.log.DetectionDao", "jp.valnerio.manager.BbManager", "app.notification.BeaconNotifier", "pd.BeaconScanner"};
    private static WebApiStub api;

    private AppHarness() {
    }

    public static WebApiStub api() {
        return api;
    }

    /**
     * Starts the web API stand-in once (before BeaconConfig reads its base URL), else brings it back
     * to its data file's state; forgets the SDK singletons of an earlier test, installs a synchronous
     * test WorkManager and turns Bluetooth on.
     */
    public static Context reset() throws Exception {
        if (api == null) {
            api = WebApiStub.start();
        } else {
            api.reset();
        }
        for (String name : SINGLETONS) {
            setStatic(Class.forName(name), "instance", null);
        }
        setStatic(Class.forName("core.AppContext"), "context", null);
        setStatic(Class.forName("registry.ActivityRegistry"), "current", new java.lang.ref.WeakReference<>(null));
        Context context = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        BluetoothAdapter adapter = adapter(context);
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        return context;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Waits until the condition holds, failing after timeoutMs. */
    public static void await(String what, long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /**
     * Starts each service the app asked for, in order, as Android would: one instance per service,
     * created at its first start and kept in running, which the caller destroys. Returns the last
     * intent each service got, by class name.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Intent> startServices(Application app, Map<Class<?>, ServiceController<? extends Service>> running) throws Exception {
        Map<String, Intent> started = new HashMap<>();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            started.put(i.getComponent().getClassName(), i);
            Class<Service> type = (Class<Service>) Class.forName(i.getComponent().getClassName());
            ServiceController<? extends Service> service = running.get(type);
            if (service == null) {
                running.put(type, service = Robolectric.buildService(type, i).create());
            }
            service.withIntent(i).startCommand(0, 1);
        }
        return started;
    }

    public static BluetoothAdapter adapter(Context context) {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** An iBeacon advertisement as the radio reports it (tx power -59 dBm at 1 m). */
    public static ScanResult ibeacon(Context context, String uuid, int major, int minor, int rssi, String address) {
        UUID id = UUID.fromString(uuid);
        ByteBuffer ad = ByteBuffer.allocate(30);
        ad.put(new byte[] {2, 1, 6, 26, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15});
        ad.putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits());
        ad.putShort((short) major).putShort((short) minor).put((byte) -59);
        return new ScanResult(adapter(context).getRemoteDevice(address), ScanRecord.parseFromBytes(ad.array()), rssi, System.nanoTime());
    }

    /** Hands the result to every scan callback registered with the LE scanner; returns how many got it. */
    public static int deliver(Context context, ScanResult result) {
        List<ScanCallback> callbacks = new ArrayList<>(shadowOf(adapter(context).getBluetoothLeScanner()).getScanCallbacks());
        for (ScanCallback callback : callbacks) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        return callbacks.size();
    }

    public static List<WorkInfo> works(Context context) throws Exception {
        return WorkManager.getInstance(context).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.values())).get();
    }

    /** Lets every enqueued work run as if its delay or period had passed. */
    public static void runEnqueuedWork(Context context) throws Exception {
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(context);
        for (WorkInfo info : works(context)) {
            if (info.getState() == WorkInfo.State.ENQUEUED) {
                if (info.getPeriodicityInfo() != null) {
                    driver.setPeriodDelayMet(info.getId());
                } else {
                    driver.setInitialDelayMet(info.getId());
                }
            }
        }
    }

    /**
     * ActivityManager whose processes in error a test sets. With a polls latch set, only a call made
     * while the main thread waits (on the latch) sees the list, so every such call reads one main-thread
     * stack; each counts the latch down and the last count gets no list, so the test wakes with no check
     * left running on the list.
     */
    @Implements(ActivityManager.class)
    public static class ProcessErrors extends ShadowActivityManager {
        public static volatile List<ActivityManager.ProcessErrorStateInfo> list;
        public static volatile CountDownLatch polls;

        @Implementation
        protected List<ActivityManager.ProcessErrorStateInfo> getProcessesInErrorState() {
            CountDownLatch latch = polls;
            if (latch != null) {
                if (Looper.getMainLooper().getThread().getState() != Thread.State.TIMED_WAITING) {
                    return null;
                }
                long left = latch.getCount();
                latch.countDown();
                return left > 1 ? list : null;
            }
            return list;
        }
    }
}
