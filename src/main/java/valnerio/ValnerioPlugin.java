/*
 * Bridges a beacon manager and Dart through a method channel named valnerio. registerMethodChannel
 * routes each incoming call to handleMethodCall, which branches on the method name.
 * init_beacon_sdk saves the API key and calls initAndStartService, which makes this activity the
 * manager's listener and, when a key is stored, starts ValnerioService. The bbManager field is
 * shared state, and calls that reach it need an init method to have run first.
 */
package valnerio;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.gson.Gson;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import jp.valnerio.manager.BbManager;
import jp.valnerio.manager.BeaconEventListener;
import jp.co.cylalix.chuun.R;
import jp.co.cylalix.chuun.dev2.service.ValnerioService;

import model.BbErrorCode;

import event.BeaconContent;
import event.BbBeaconDetectedEvent;
import event.BbBeaconRegionDetectedEvent;

import storage.ApiKeyStore;

/**
 * Forwards beacon found and exit events to Dart over the method channel. On each resume it
 * registers itself in ValnerioActivityHolder, and leaves it when destroyed.
 */
public final class ValnerioPlugin extends FlutterActivity implements BeaconEventListener {
	/**
	 * Null until initAndStartService or initAndStartMonitoring assigns it, which must happen
	 * before any channel call that uses it.
	 */
	private BbManager bbManager;

	/**
	 * Written by setFlutterEngine; the event callbacks below look the engine up in
	 * FlutterEngineCache instead.
	 */
	public FlutterEngine flutterEngine;

	/**
	 * Replies once per call through result (success, the ArgumentError error, or notImplemented)
	 * unless an exception is thrown. The println runs for every method name.
	 */
	private static void handleMethodCall(ValnerioPlugin plugin, Context applicationContext, BeaconEventListener listener, FlutterEngine flutterEngine, Context packageContext, final MethodCall call, MethodChannel.Result result) {
		System.out.println("ValnerioService#setListenerForValnerioChannel");
		if ("confirm_terms_of_use".equals(call.method)) {
			Boolean ignoreIfAgreed = call.argument("ignoreIfAgreed");
			Boolean showNoAgree = call.argument("showNoAgree");
			Boolean needScrollToAgree = call.argument("needScrollToAgree");
			String scrollMessage = call.argument("scrollMessage");
			// All four arguments must be present; if any is missing, the terms step is skipped and
			// the caller gets ArgumentError.
			if (ignoreIfAgreed != null && showNoAgree != null && needScrollToAgree != null && scrollMessage != null) {
				// An empty scroll message is passed on as null, while a non-empty one such as
				// "Scroll down" is kept.
				scrollMessage = !"".equals(scrollMessage) ? scrollMessage : null;
				plugin.bbManager.confirmTermsOfUse(ignoreIfAgreed, showNoAgree, needScrollToAgree, scrollMessage);
				result.success(null);
			} else {
				result.error("ArgumentError", "Required argument does not exist.", null);
			}
		} else {
			// isTermsAgreed is only evaluated for start_monitoring. When it returns false, the
			// chain falls through the other names, so a start_monitoring sent before agreement
			// gets notImplemented, not success.
			if ("start_monitoring".equals(call.method) && plugin.bbManager.isTermsAgreed()) {
				plugin.bbManager.startMonitoring();
			} else if ("init_beacon_sdk".equals(call.method)) {
				String apiKey = call.argument("apiKey");
				ApiKeyStore apiKeyStore = new ApiKeyStore(applicationContext);
				// requireNonNull throws if apiKey is missing, so nothing is saved and the service
				// is not started for that call.
				apiKeyStore.saveApiKey(Objects.requireNonNull(apiKey));

				plugin.initAndStartService(applicationContext, listener,
						flutterEngine, packageContext);
			} else if ("register_fcm_token".equals(call.method)) {
				String fcmToken = call.argument("fcmToken");
				System.out.println("ValnerioService#key token");
				plugin.bbManager.registerDeviceToken(fcmToken);
				result.success(null);
				// Returns early because success was already sent; falling through would reply a
				// second time.
				return;
			} else {
				result.notImplemented();
				return;
			}

			System.out.println("ValnerioService#isTermsAgreed");
			result.success(null);
		}
	}

	public final void initAndStartService(Context applicationContext, BeaconEventListener listener, FlutterEngine engine, Context packageContext) {
		this.bbManager = BbManager.Companion.getInstance(applicationContext);
		// The listener argument is not used; this activity becomes the listener whatever is
		// passed.
		this.bbManager.listener = this;
		setFlutterEngine(engine);
		this.bbManager.debugMode = false;
		// Read the stored API key.
		ApiKeyStore apiKeyStore = new ApiKeyStore(applicationContext);
		String key = apiKeyStore.getApiKey();

		System.out.println("ValnerioService#key test");

		// Only an exact empty string skips setup; any other value, null included, goes to
		// setApiKey and the service is started.
		if (!"".equals(key)) {
			this.bbManager.setApiKey(key);
			this.bbManager.dialogEnabled = false;
			this.bbManager.notificationIcon = R.mipmap.ic_launcher;
			this.bbManager.notificationTitle = "ビーコンスキャン";
			this.bbManager.notificationText = "フォアグラウンドで起動中";
			this.bbManager.notificationSubText = "";

			Intent intent = new Intent(packageContext, ValnerioService.class);
			packageContext.startService(intent);

			System.out.println("ValnerioService#startMonitoring 1");
			this.bbManager.setNotificationChannelId("fcm_default_channel");
		}
	}

	/**
	 * Same setup as initAndStartService, but it calls startMonitoring directly instead of starting
	 * ValnerioService, and it leaves flutterEngine unchanged.
	 */
	public final void initAndStartMonitoring(Context applicationContext, BeaconEventListener listener) {
		// Initialize the BbManager.
		this.bbManager = BbManager.Companion.getInstance(applicationContext);
		this.bbManager.listener = this;
		this.bbManager.debugMode = false;
		// Read the stored API key.
		ApiKeyStore apiKeyStore = new ApiKeyStore(applicationContext);
		String key = apiKeyStore.getApiKey();

		System.out.println("ValnerioService#key no");

		if (!"".equals(key)) {
			this.bbManager.setApiKey(key);
			this.bbManager.dialogEnabled = false;
			this.bbManager.notificationIcon = R.mipmap.ic_launcher;
			this.bbManager.notificationTitle = "ビーコンスキャン";
			this.bbManager.notificationText = "フォアグラウンドで起動中";
			this.bbManager.notificationSubText = "";
			this.bbManager.startMonitoring();

			System.out.println("ValnerioService#startMonitoring 2");
			this.bbManager.setNotificationChannelId("fcm_default_channel");
		}
	}

	public final void setFlutterEngine(FlutterEngine engine) {
		this.flutterEngine = engine;
	}

	public final void registerMethodChannel(FlutterEngine flutterEngine, Context applicationContext, BeaconEventListener listener, Context packageContext) {
		setFlutterEngine(flutterEngine);
		// The lambda captures this call's arguments, so every call on the channel is handled with
		// this activity and these contexts until another handler replaces it.
		new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "valnerio").setMethodCallHandler((call, result) ->
				ValnerioPlugin.handleMethodCall(ValnerioPlugin.this, applicationContext, listener, flutterEngine, packageContext, call, result));
	}

	public final void sendLogToFlutter(String log) {
		// requireNonNull throws if no engine is cached under ENGINE_ID_valnerio, so the log is
		// then neither sent nor printed.
		FlutterEngine engine = FlutterEngineCache.getInstance().get("ENGINE_ID_valnerio");
		Objects.requireNonNull(engine);
		BinaryMessenger messenger = engine.getDartExecutor().getBinaryMessenger();
		new MethodChannel(messenger, "valnerio").invokeMethod("log_callback", log);
		System.out.println("bb showLogFlutter: " + log);
	}

	@Override
	public void onLocationUpdated(Location location) {
		String log = "bb ValnerioService updateLocation: ac " + location;
		System.out.println(log);
	}

	@Override
	protected void onResume() {
		super.onResume();

		System.out.println("ValnerioService#onResume");
		ValnerioActivityHolder holder = ValnerioActivityHolder.instance;
		holder.setActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ValnerioActivityHolder.instance.clearActivity(this);
	}

	@Override
	public void onBeaconsRanged(long timestamp, int kind, List<BbBeaconDetectedEvent> groups, List<BbBeaconRegionDetectedEvent> userGroups, List<BeaconContent> contents, Map<String, String> attributes) {
		// The engine lookup comes before the loop, so a missing cached engine throws even when
		// contents is empty.
		FlutterEngine engine = FlutterEngineCache.getInstance().get("ENGINE_ID_valnerio");
		Objects.requireNonNull(engine);
		MethodChannel channel = new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "valnerio");

		// Only contents are forwarded; timestamp, kind, groups, userGroups and attributes are
		// ignored. Each item becomes one beacon_found_info call, so three contents give three
		// calls in list order.
		for (BeaconContent content : contents) {
			String log = "Main -didBeaconFound- found beaconId content details: c " + content;
			System.out.println(log);

			Gson gson = new Gson();
			String json = gson.toJson(content);
			channel.invokeMethod("beacon_found_info", json);
			String log2 = "Main -didBeaconFound- found beaconId content details: " + json;

			System.out.println(log2);
		}
	}

	@Override
	public void onError(BbErrorCode code, String message) {
		String log = "notification beacon s " + message + " " + code;
		System.out.println(log);
	}

	@Override
	public void onBeaconsDetected(long timestamp, List<BbBeaconDetectedEvent> groups, List<BbBeaconRegionDetectedEvent> userGroups, List<BeaconContent> contents) {
		// Exit events go out as beacon_exit_info, in the same JSON shape as found events.
		FlutterEngine engine = FlutterEngineCache.getInstance().get("ENGINE_ID_valnerio");
		// As in onBeaconsRanged, a missing cached engine throws before any item is sent, and each
		// content becomes one call.
		Objects.requireNonNull(engine);
		MethodChannel channel = new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "valnerio");

		for (BeaconContent content : contents) {
			String log = "Main -didBeaconFound- found beaconId content details: c " + content;
			System.out.println(log);

			Gson gson = new Gson();
			String json = gson.toJson(content);
			channel.invokeMethod("beacon_exit_info", json);
			String log2 = "Main -didBeaconExit- found beaconId content details: " + json;

			System.out.println(log2);
		}
	}
}
