/*
 * Acts as the single process-wide entry point for the beacon SDK, created lazily by Companion with
 * the application context. Callers set the public listener and notification fields, then call
 * startMonitoring, which launches BleScanService, registers network location updates once and
 * schedules the unique periodic worker. refresh authenticates the stored API key when the auth
 * status is not 1, stores the downloaded monitoring targets through GeoDao, then enqueues status
 * and log-upload work. Statuses reach the listener through notifyStatus and location fixes through
 * onLocationChanged.
 */
package jp.valnerio.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import androidx.core.content.ContextCompat;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.beacon.log.AppStateHolder;
import app.beacon.log.AuthStore;
import app.beacon.log.DeviceStore;
import app.beacon.log.GeoDao;
import app.beacon.log.LogStore;
import app.geo.config.BeaconConfig;
import app.notification.BeaconNotifier;
import core.AppInitializer;
import input.BeaconInput;
import input.GeofenceInput;
import jp.valnerio.activity.BbTermsActivity;
import jp.valnerio.service.BleScanService;
import jp.valnerio.worker.api.devicetoken.DeviceTokenWorker;
import jp.valnerio.worker.api.log.SendLogWorker;
import jp.valnerio.worker.api.periodic.PeriodicWorker;
import jp.valnerio.worker.api.userstatus.UserStatusWorker;
import model.BbErrorCode;
import model.DeviceInfo;
import org.json.JSONArray;
import org.json.JSONObject;
import registry.ActivityRegistry;
import response.ContentInput;
import response.GroupInput;
import response.UserGroupInput;
import token.DeviceTokenParamKey;
import util.ApiClient;
import util.Logger;

/**
 * <h1>ビーコン SDK の窓口</h1>
 *
 * API キーの認証、監視の開始、利用規約の確認、状態の通知を行います。
 */
public final class BbManager {
	public static final Companion Companion = new Companion();

	/**
	 * Set once by Companion.getInstance under its lock and never cleared, so the first caller's
	 * application context is kept for the process.
	 */
	private static BbManager instance = null;

	/**
	 * These public fields are read at the moment startMonitoring or a callback runs, so set them
	 * before starting; changing them later does not restart the service.
	 */
	public BeaconEventListener listener;
	public boolean debugMode;
	/** true のとき、検知したコンテンツを BbPopupActivity でも表示します。 */
	public boolean dialogEnabled;
	public int notificationIcon;
	public String notificationTitle;
	public String notificationText;
	public String notificationSubText;

	private final Context context;
	/**
	 * Non-null only after a registration succeeded; it doubles as the guard that stops repeat
	 * registrations.
	 */
	private LocationListener locationListener;

	private BbManager(Context context) {
		this.context = context;
		AppInitializer.Companion.initialize(context);
	}

	public static BbManager getInstance(Context context) {
		return Companion.getInstance(context);
	}

	public void setApiKey(String apiKey) {
		DeviceStore.INSTANCE.getInstance().setApiKey(apiKey);
	}

	/**
	 * Scanning runs in the foreground service when its notification is set.
	 */
	public boolean usesForegroundLocation() {
		// A null or empty title means the service is started with startService instead of as a
		// foreground service.
		return notificationTitle != null && notificationTitle.length() > 0;
	}

	public boolean isScanEnabled() {
		return AuthStore.INSTANCE.getInstance().getScanConfig().isEnabled();
	}

	public boolean isTermsAgreed() {
		return DeviceStore.INSTANCE.getInstance().getDeviceInfo().getTermsAgreed() > 0;
	}

	public void setNotificationChannelId(String channelId) {
		BeaconNotifier.Companion.getInstance(context).setChannelId(channelId);
	}

	/**
	 * Reports a status or an error to the listener.
	 */
	public void notifyStatus(BbErrorCode code, String message) {
		Logger.INSTANCE.log("BbManager", "notifyStatus " + code + " " + message);
		if (listener != null) {
			listener.onError(code, message);
		}
	}

	/**
	 * 監視開始: BLE スキャンサービス、位置情報の更新、定期処理 (15 分毎) を開始します。
	 */
	public void startMonitoring() {
		Logger.INSTANCE.log("BbManager", "startMonitoring");
		BeaconNotifier.Companion.getInstance(context).createNotificationChannel(null);

		boolean foreground = usesForegroundLocation();
		Intent intent = new Intent(context, BleScanService.class);
		intent.putExtra("key.bb.isForeground", foreground);
		if (notificationIcon != 0) {
			intent.putExtra("key.bb.notification.res.id", notificationIcon);
		}
		intent.putExtra("key.bb.notification.title", notificationTitle);
		intent.putExtra("key.bb.notification.message", notificationText);
		if (foreground) {
			ContextCompat.startForegroundService(context, intent);
		} else {
			context.startService(intent);
		}

		// Runs on every start but registers only once per instance because of the locationListener
		// guard.
		requestLocationUpdates();

		AppStateHolder.getInstance().updateLocationInfo(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, System.currentTimeMillis(), null);
		// ExistingPeriodicWorkPolicy.KEEP leaves an already scheduled job under the same name
		// untouched, so calling startMonitoring again does not reset its timing.
		PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(PeriodicWorker.class, BeaconConfig.getQuarterHourMs(), TimeUnit.MILLISECONDS).build();
		WorkManager.getInstance(context).enqueueUniquePeriodicWork(BeaconConfig.getWorkerName(), ExistingPeriodicWorkPolicy.KEEP, request);
	}

	private void requestLocationUpdates() {
		if (locationListener != null) {
			return;
		}
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		LocationListener updateListener = this::onLocationChanged;
		try {
			// Minimum distance 0 means updates arrive on the interval regardless of movement, and
			// the main looper makes onLocationChanged run on the main thread. The listener is kept
			// only if this call does not throw.
			manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, BeaconConfig.getShortIntervalMs(), 0f, updateListener, Looper.getMainLooper());
			locationListener = updateListener;
		} catch (SecurityException | IllegalArgumentException e) {
			Logger.INSTANCE.log("BbManager", "requestLocationUpdates: " + e);
		}
	}

	private void onLocationChanged(Location location) {
		long now = System.currentTimeMillis();
		float verticalAccuracy = location.hasVerticalAccuracy() ? location.getVerticalAccuracyMeters() : 0f;
		AppStateHolder.getInstance().updateLocationInfo(location.getLatitude(), location.getLongitude(), location.getAltitude(),
				location.getAccuracy(), verticalAccuracy, null, null, null, location.getSpeed(), location.getTime(), now, null,
				location.getBearing(), location.getProvider(), null, null, null, null, null, null);
		// Times are stored in whole seconds by integer division, so a fix time of 12345678 ms
		// becomes 12345.
		LogStore.getInstance().insertLocationLog(location.getLatitude(), location.getLongitude(), location.getAltitude(),
				location.getAccuracy(), verticalAccuracy, location.getTime() / 1000, now / 1000, "");
		if (listener != null) {
			listener.onLocationUpdated(location);
		}
	}

	/**
	 * 未認証なら API キーを認証し、監視対象を取得して保存し、ステータス取得とログ送信を依頼します。
	 *
	 * @param force ログを必ず送信する場合は true
	 */
	public void refresh(boolean force) throws IOException {
		DeviceInfo deviceInfo = DeviceStore.INSTANCE.getInstance().getDeviceInfo();
		String key = deviceInfo.getApiKey();
		// Without a stored key the method returns quietly: no request, no status to the listener
		// and no workers enqueued.
		if (key.length() == 0) {
			return;
		}
		AppStateHolder state = AppStateHolder.getInstance();
		// Status 1 marks an authenticated session; on success the response's user_id and 1 are
		// written back, so later calls skip this request.
		if (state.getLocationInfo().getAuthStatus() != 1) {
			JSONObject body = ApiClient.INSTANCE.post(BeaconConfig.getAuthApikeyUrl(), "key=" + key);
			JSONObject data = isOk(body) ? body.optJSONObject("data") : null;
			if (data == null) {
				// A null body, a non-OK status or a missing data object all end here with
				// BB_ERROR_AUTHENTICATION.
				notifyStatus(BbErrorCode.BB_ERROR_AUTHENTICATION, body == null ? "response.body is null." : body.optString("message"));
				return;
			}
			long now = System.currentTimeMillis();
			state.updateLocationInfo(null, null, null, null, null, data.optLong("user_id"), null, 1, null, null, null, null, null, null, now, null, null, null, null, null);
			// Re-read so the next request uses freshly loaded device info instead of the copy
			// taken before authentication.
			deviceInfo = DeviceStore.INSTANCE.getInstance().getDeviceInfo();
		}

		JSONObject body = ApiClient.INSTANCE.post(BeaconConfig.getMonitoringBeaconsUrl(), "key=" + key + "&userdevice_id=" + deviceInfo.getUserId());
		JSONObject data = isOk(body) ? body.optJSONObject("data") : null;
		if (data != null) {
			GeoDao geoDao = GeoDao.provider.getInstance();
			// A missing array is saved as an empty list, because list() returns a new ArrayList
			// for it.
			geoDao.saveContents(list(data, "contents", ContentInput.class));
			geoDao.saveUserGroups(list(data, "user_groups", UserGroupInput.class));
			geoDao.saveBeaconGroups(list(data, "groups", GroupInput.class));
			geoDao.saveBeacons(list(data, "beacons", BeaconInput.class));
			geoDao.saveGeofences(list(data, "geofences", GeofenceInput.class));
			// Only a successful download records this timestamp; a failure is just logged, and the
			// method still goes on to enqueue the workers.
			state.updateLocationInfo(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, System.currentTimeMillis(), null, null);
		} else {
			Logger.INSTANCE.log("BbManager", "get_monitoring_beacons: " + body);
		}

		if (force) {
			// When force is requested, the twentieth argument is the only one set, to true.
			state.updateLocationInfo(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, true);
		}
		WorkManager workManager = WorkManager.getInstance(context);
		workManager.enqueue(new OneTimeWorkRequest.Builder(UserStatusWorker.class).build());
		workManager.enqueue(new OneTimeWorkRequest.Builder(SendLogWorker.class).build());
	}

	// Arguments whose bit is set in mask take their default: force is false
	public static void refresh$default(BbManager $this, boolean force, int mask, Object marker) throws IOException {
		// Bit 1 set means force was omitted, so refresh(false) runs.
		if ((mask & 1) != 0) {
			force = false;
		}
		$this.refresh(force);
	}

	private static boolean isOk(JSONObject body) {
		// The comparison is case-insensitive, so "ok" passes; a missing status gives optString's
		// empty string and fails.
		return body != null && "OK".equalsIgnoreCase(body.optString("status"));
	}

	private static <T> List<T> list(JSONObject data, String name, Class<T> type) {
		JSONArray array = data.optJSONArray(name);
		if (array == null) {
			return new ArrayList<>();
		}
		// A parameterised List type makes Gson build instances of the given class instead of
		// generic maps.
		return ApiClient.gson.fromJson(array.toString(), TypeToken.getParameterized(List.class, type).getType());
	}

	/**
	 * 利用規約画面を表示します。ignoreIfAgreed が true で同意済みなら、表示せずに BB_TERMS_AGREED を通知します。
	 */
	public void confirmTermsOfUse(boolean ignoreIfAgreed, boolean showNoAgree, boolean needScrollToAgree, String scrollMessage) {
		// With ignoreIfAgreed false, the screen is shown even to users who already agreed.
		if (ignoreIfAgreed && isTermsAgreed()) {
			notifyStatus(BbErrorCode.BB_TERMS_AGREED, "");
			return;
		}
		Activity activity = ActivityRegistry.getActivity();
		Context from = activity != null ? activity : context;
		Intent intent = new Intent(from, BbTermsActivity.class);
		intent.putExtra("key.bb.apiKey", DeviceStore.INSTANCE.getInstance().getDeviceInfo().getApiKey());
		intent.putExtra("key.bb.AgreeBtnEnable", showNoAgree);
		intent.putExtra("key.bb.NeedScrollToAgree", needScrollToAgree);
		intent.putExtra("key.bb.ScrollMessage", scrollMessage);
		// Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK, so it
		// is added only when no current activity is registered.
		if (activity == null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		from.startActivity(intent);
	}

	/**
	 * プッシュ通知のデバイストークンをサーバーに登録します。
	 */
	public void registerDeviceToken(String token) {
		Data data = new Data.Builder().putString(DeviceTokenParamKey.TOKEN.getKey(), token).build();
		WorkManager.getInstance(context).enqueue(new OneTimeWorkRequest.Builder(DeviceTokenWorker.class).setInputData(data).build());
	}

	public static final class Companion {
		private Companion() {
		}

		/**
		 * Synchronized on the single Companion object, so concurrent first calls create only one
		 * BbManager; context arguments on later calls are ignored.
		 */
		public synchronized BbManager getInstance(Context context) {
			if (instance == null) {
				instance = new BbManager(context.getApplicationContext());
			}
			return instance;
		}
	}
}
