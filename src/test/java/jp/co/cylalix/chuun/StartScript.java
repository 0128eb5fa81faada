/*
 * Drives the app under Robolectric from a text script. It resets the harness, sets up
 * MainActivity, then reads each non-blank line not starting with # from the file named by the
 * script property and passes it to step, which dispatches on the first word. Each step simulates
 * one input: a Dart method call, a permission grant, a new token, an iBeacon scan result, a
 * location fix, a click, a WebView callback, a broadcast, time passing, work running, a process
 * error, or destroy. After each step, report drains the services and activities the app started,
 * creates them, and prints only what is new since the last report. The fields below carry that
 * memory from one step to the next.
 */
package jp.co.cylalix.chuun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.http.SslError;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.work.WorkInfo;

import io.flutter.plugin.common.BinaryMessenger;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.cylalix.chuun.dev2.LocipoFirebaseMessagingService;
import jp.co.cylalix.chuun.dev2.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command: launches the app under Robolectric with the web API stand-in on 127.0.0.1 and
 * plays the script named by -Dscript, one line a step (see README), printing what each step did.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.ProcessErrors.class)
public class StartScript {
    private Context context;
    /**
     * Activities in launch order. top() picks the newest one that is not finishing, and report
     * drops finishing ones.
     */
    private final List<Activity> activities = new ArrayList<>();
    /**
     * Services created by report, keyed by class name. A later start of the same class reaches the
     * kept instance through onStartCommand instead of building a second one.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * The last printed state string for each work id, so a work is printed again only when that
     * string changes.
     */
    private final Map<String, String> workStates = new HashMap<>();
    /** The notifications already printed: the manager does not list them in the order they were posted. */
    private final Set<Notification> notifications = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * How many lines of the web API request log are already printed; report resumes printing from
     * this index.
     */
    private int requests;
    private ActivityController<MainActivity> main;

    @Test
    public void run() throws Exception {
        // Must run before MainActivity is built, because it clears the SDK singletons and installs
        // the synchronous test WorkManager the app will use.
        context = AppHarness.reset();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        activities.add(main.get());
        System.out.println("started MainActivity (created, resumed); web API on " + System.getProperty("bb.api.base"));
        // The messenger of the engine MainActivity caches during setup. Call steps go through it,
        // and the listener prints each message it is handed.
        BinaryMessenger messenger = MainActivity.cachedEngine.getDartExecutor().getBinaryMessenger();
        messenger.setMessageListener(m -> System.out.println("  dart <- " + m));
        // A first report before any script line, so whatever startup itself started or posted is
        // printed on its own.
        report();
        // Falls back to example.script, resolved against the working directory, when no script
        // property is given.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script", "example.script")))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                // The limit of four words keeps a call step's JSON argument whole, spaces
                // included. For example, call valnerio init_beacon_sdk {"apiKey": "k"} yields w[3]
                // = {"apiKey": "k"}.
                step(line.trim().split("\\s+", 4), line.trim(), messenger);
            } catch (Throwable t) {
                System.out.println("  error: " + t);
            }
            report();
        }
    }

    private void step(String[] w, String line, BinaryMessenger messenger) throws Exception {
        switch (w[0]) {
            case "call": {
                // With no argument the text is null. Wrapped as [null], it parses to
                // JSONObject.NULL, which toJava turns into Java null. The bracket wrapping lets
                // one parser accept bare numbers, strings, objects and arrays.
                String json = w.length > 3 ? w[3] : "null";
                System.out.println("  reply: " + messenger.callFromDart(w[1], w[2], toJava(new JSONArray("[" + json + "]").get(0))));
                break;
            }
            case "grant":
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(w[1]);
                break;
            case "token": {
                // Each token step builds a fresh service and calls onNewToken directly. That
                // instance is not kept in services.
                LocipoFirebaseMessagingService service = Robolectric.buildService(LocipoFirebaseMessagingService.class).create().get();
                service.onNewToken(w[1]);
                break;
            }
            case "ble": {
                // Splits the whole line again because ble needs five arguments (uuid, major,
                // minor, rssi, address), more than the four-way split leaves.
                String[] a = line.split("\\s+");
                int got = AppHarness.deliver(context, AppHarness.ibeacon(context, a[1], Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4]), a[5]));
                System.out.println("  delivered to " + got + " scan callback(s)");
                break;
            }
            case "location": {
                // A network-provider fix at the given latitude and longitude, 10 m accuracy,
                // stamped with the current time, fed to the shadow LocationManager.
                Location location = new Location(LocationManager.NETWORK_PROVIDER);
                location.setLatitude(Double.parseDouble(w[1]));
                location.setLongitude(Double.parseDouble(w[2]));
                location.setAccuracy(10f);
                location.setTime(System.currentTimeMillis());
                shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
                break;
            }
            case "click":
                click(w[1]);
                break;
            case "page":
                page(w[1]);
                break;
            case "broadcast": {
                Intent intent = new Intent(w[1]);
                // Lists the receivers the package manager resolves for this bare action before
                // sending it, so the output shows who should get it.
                for (ResolveInfo r : context.getPackageManager().queryBroadcastReceivers(intent, 0)) {
                    System.out.println("  receiver: " + r.activityInfo.name);
                }
                context.sendBroadcast(intent);
                break;
            }
            case "wait":
                // Advances in 100 ms slices. Each slice sleeps real time for background threads,
                // then moves the main looper clock by 100 ms. A value is rounded up to whole
                // slices: wait 250 runs three slices, 300 ms in all. Zero or a negative value runs
                // none.
                for (long left = Long.parseLong(w[1]); left > 0; left -= 100) {
                    Thread.sleep(100);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                }
                break;
            case "work":
                // Marks the delays of enqueued work as met, and the synchronous executor runs that
                // work. The state changes appear in the next report.
                AppHarness.runEnqueuedWork(context);
                break;
            case "anr": {
                ActivityManager.ProcessErrorStateInfo info = new ActivityManager.ProcessErrorStateInfo();
                info.condition = ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING;
                info.uid = Process.myUid();
                // The message is the rest of the line after the step word and its space.
                info.shortMsg = line.substring(4);
                // For 1.2 s of real time, the ProcessErrors shadow hands this entry to callers of
                // getProcessesInErrorState. This step sets no polls latch, so when no latch is
                // left set, any caller in that window sees it.
                AppHarness.ProcessErrors.list = Collections.singletonList(info);
                Thread.sleep(1200);
                AppHarness.ProcessErrors.list = null;
                // Prints at most the first three lines. If diagnostics.log does not exist, reading
                // it throws, and the step ends as a printed error.
                Files.readAllLines(context.getFilesDir().toPath().resolve("diagnostics.log")).stream().limit(3)
                        .forEach(l -> System.out.println("  diagnostics.log: " + l));
                break;
            }
            case "destroy":
                // Drives only MainActivity's controller. Activities started later are left as they
                // are.
                main.pause().stop().destroy();
                break;
            default:
                System.out.println("  unknown step");
        }
        // Every step ends by running the main-looper tasks that are due, so posted work has
        // happened before report prints.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches from the newest activity down. It returns null when all are finishing, and then
     * click and page fail at their first use of it.
     */
    private Activity top() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).isFinishing()) {
                return activities.get(i);
            }
        }
        return null;
    }

    private void click(String name) {
        // getIdentifier returns 0 for an unknown id name, which skips the activity lookup. If no
        // view is found, the latest dialog is searched for a platform id of that name, such as
        // button1.
        int id = context.getResources().getIdentifier(name, "id", context.getPackageName());
        View view = id == 0 ? null : top().findViewById(id);
        if (view == null && ShadowDialog.getLatestDialog() != null) {
            view = ShadowDialog.getLatestDialog().findViewById(context.getResources().getIdentifier(name, "id", "android"));
        }
        // Prints false both when no view was found and when performClick reported no handler.
        System.out.println("  clicked " + name + " on " + top().getClass().getSimpleName() + ": " + (view != null && view.performClick()));
    }

    /** Plays the WebView engine: the page finished, failed to load, or met an SSL error. */
    private void page(String what) {
        // The first WebView in a depth-first walk of the top activity's decor view. If there is
        // none, shadowOf gets null and the step fails.
        WebView web = find(top().getWindow().getDecorView());
        WebViewClient client = shadowOf(web).getWebViewClient();
        if (what.equals("finished")) {
            client.onPageFinished(web, web.getUrl());
        } else if (what.equals("error")) {
            client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "host lookup", web.getUrl());
        } else {
            // Any word other than finished or error plays an untrusted-certificate error. Its
            // handler only prints whether the app's client chose proceed or cancel.
            client.onReceivedSslError(web, new SslErrorHandler() {
                @Override
                public void proceed() {
                    System.out.println("  ssl: proceed");
                }

                @Override
                public void cancel() {
                    System.out.println("  ssl: cancel");
                }
            }, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, web.getUrl()));
        }
    }

    /**
     * Depth-first search in child index order. It returns the first WebView met, or null when the
     * tree has none.
     */
    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Prints what the app started, ran or posted since the last step. */
    @SuppressWarnings("unchecked")
    private void report() throws Exception {
        Intent intent;
        // The first start of a service class creates it and runs onStartCommand with start id 1.
        // Every later start reuses the kept instance with start id 2.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            System.out.println("  service started: " + name + extras(intent));
            Service service = services.get(name);
            if (service == null) {
                services.put(name, Robolectric.buildService((Class<Service>) Class.forName(name), intent).create().startCommand(0, 1).get());
            } else {
                service.onStartCommand(intent, 0, 2);
            }
        }
        // Implicit intents, those with no component such as a view action with a URI, are only
        // printed. Explicit ones are built, set up and pushed onto activities.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() == null) {
                System.out.println("  intent: " + intent.getAction() + " " + intent.getData() + extras(intent));
                continue;
            }
            System.out.println("  activity started: " + intent.getComponent().getShortClassName() + extras(intent));
            activities.add(Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get());
        }
        // Removal goes through the iterator so finished activities can be dropped while walking
        // the list.
        for (Iterator<Activity> it = activities.iterator(); it.hasNext(); ) {
            Activity activity = it.next();
            if (activity.isFinishing()) {
                System.out.println("  activity finished: " + activity.getClass().getSimpleName());
                it.remove();
            }
        }
        for (WorkInfo info : AppHarness.works(context)) {
            // The state plus the output data map when it is not empty, for example SUCCEEDED
            // {k=v}.
            String state = info.getState() + (info.getOutputData().getKeyValueMap().isEmpty() ? "" : " " + info.getOutputData().getKeyValueMap());
            // put returns the previous value, or null for a new id, so a work prints when first
            // seen and again whenever its state string differs.
            if (!state.equals(workStates.put(info.getId().toString(), state))) {
                // Names a work by its first tag containing a dot, cut to the part after the last
                // dot. For example, jp.valnerio.worker.api.log.SendLogWorker prints as
                // SendLogWorker; with no such tag it prints ?.
                String name = info.getTags().stream().filter(t -> t.contains(".")).findFirst().orElse("?");
                System.out.println("  work " + name.substring(name.lastIndexOf('.') + 1) + ": " + state);
            }
        }
        for (Notification n : shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (notifications.add(n)) {
                System.out.println("  notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        List<String> lines = AppHarness.api().requests();
        for (; requests < lines.size(); requests++) {
            System.out.println("  api: " + lines.get(requests));
        }
    }

    private static String extras(Intent intent) {
        return intent.getExtras() == null ? "" : " " + intent.getExtras();
    }

    /**
     * Recursively turns org.json values into Maps, Lists and plain values for the messenger,
     * mapping JSONObject.NULL to null at any depth. For example, {"a":[1,null]} becomes {a=[1,
     * null]}.
     */
    private static Object toJava(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toJava(((JSONArray) json).get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
