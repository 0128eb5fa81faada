/*
 * Holds one LocationInfo in memory and mirrors it as a JSON string in the SDK preferences, so the
 * position and run state survive a restart. The constructor loads the stored JSON once. After
 * that, every change goes through updateLocationInfo, which builds a new LocationInfo from the
 * passed fields and the current ones, stamps the last update time and commits. The nested
 * Companion lazily creates the one shared holder, and AppContext must hold a context before the
 * first getInstance call.
 */
package app.beacon.log;

import android.content.SharedPreferences;

import core.AppContext;

import model.LocationInfo;

import settings.PrefsProvider;

import util.ApiClient;

/**
 * Keeps the SDK's LocationInfo (position and run state) in preferences.
 */
public final class AppStateHolder {
	public static final Companion INSTANCE = new Companion();

	/**
	 * Preference key under which the whole LocationInfo is kept as one Gson JSON string.
	 */
	private static final String KEY = "key.bb.state.locationInfo";

	private static AppStateHolder instance = null;

	private final SharedPreferences prefs;

	private LocationInfo locationInfo;

	/**
	 * With nothing stored yet, the holder starts from a default LocationInfo; otherwise it reads
	 * back the JSON written by updateLocationInfo.
	 */
	private AppStateHolder(SharedPreferences prefs) {
		this.prefs = prefs;
		String json = prefs.getString(KEY, null);
		locationInfo = json == null ? new LocationInfo() : ApiClient.gson.fromJson(json, LocationInfo.class);
	}

	public static AppStateHolder getInstance() {
		return INSTANCE.getInstance();
	}

	/**
	 * Each update replaces the object rather than changing it, so a reference taken here keeps the
	 * values it had when it was read.
	 */
	public synchronized LocationInfo getLocationInfo() {
		return locationInfo;
	}

	/**
	 * Stores the info, stamped with the update time.
	 */
	public synchronized void setLocationInfo(LocationInfo info) {
		locationInfo = info;
		// Passing all nulls keeps every field of info, but writes a fresh last update time and
		// commits the result to preferences.
		updateLocationInfo(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
	}

	/**
	 * A null argument keeps the stored value, except the last update time, which becomes now. The
	 * user id is kept in DeviceStore, where every reader reads it.
	 */
	public synchronized void updateLocationInfo(Double latitude, Double longitude, Double altitude, Float accuracy, Float verticalAccuracy,
			Long userId, Long statusTime, Integer authStatus, Float speed, Long measuredTime, Long lastUpdateTime, Long lastScanTime,
			Float bearing, String provider, Long authTime, Integer retryCount, Long lastSentTimeMs, Long refreshTime, Long monitoringTime,
			Boolean forceSend) {
		// userId has no place in LocationInfo: a non-null one goes straight to DeviceStore and is
		// never part of the stored JSON.
		if (userId != null) {
			DeviceStore.INSTANCE.getInstance().setUserId(userId);
		}
		LocationInfo c = locationInfo;
		// Field by field, a non-null argument wins and null keeps c's value; lastUpdateTime
		// instead falls back to the current time, so every call moves it.
		locationInfo = new LocationInfo(
				latitude != null ? latitude : c.getLatitude(),
				longitude != null ? longitude : c.getLongitude(),
				altitude != null ? altitude : c.getAltitude(),
				accuracy != null ? accuracy : c.getAccuracy(),
				verticalAccuracy != null ? verticalAccuracy : c.getVerticalAccuracy(),
				statusTime != null ? statusTime : c.getStatusTime(),
				authStatus != null ? authStatus : c.getAuthStatus(),
				speed != null ? speed : c.getSpeed(),
				measuredTime != null ? measuredTime : c.getMeasuredTime(),
				lastUpdateTime != null ? lastUpdateTime : System.currentTimeMillis(),
				lastScanTime != null ? lastScanTime : c.getLastScanTime(),
				bearing != null ? bearing : c.getBearing(),
				provider != null ? provider : c.getProvider(),
				authTime != null ? authTime : c.getAuthTime(),
				retryCount != null ? retryCount : c.getRetryCount(),
				lastSentTimeMs != null ? lastSentTimeMs : c.getLastSentTimeMs(),
				refreshTime != null ? refreshTime : c.getRefreshTime(),
				monitoringTime != null ? monitoringTime : c.getMonitoringTime(),
				forceSend != null ? forceSend : c.isForceSend());
		// commit writes synchronously while the lock is held, so concurrent updates reach
		// preferences in the same order as in memory.
		prefs.edit().putString(KEY, ApiClient.gson.toJson(locationInfo)).commit();
	}

	// Arguments whose bit is set in mask fall back to null, which keeps the stored value
	public static void updateLocationInfo$default(AppStateHolder $this, Double latitude, Double longitude, Double altitude, Float accuracy,
			Float verticalAccuracy, Long userId, Long statusTime, Integer authStatus, Float speed, Long measuredTime, Long lastUpdateTime,
			Long lastScanTime, Float bearing, String provider, Long authTime, Integer retryCount, Long lastSentTimeMs, Long refreshTime,
			Long monitoringTime, Boolean forceSend, int mask, Object marker) {
		Object[] args = {latitude, longitude, altitude, accuracy, verticalAccuracy, userId, statusTime, authStatus, speed, measuredTime,
				lastUpdateTime, lastScanTime, bearing, provider, authTime, retryCount, lastSentTimeMs, refreshTime, monitoringTime, forceSend};
		for (int i = 0; i < args.length; i++) {
			// Bit i nulls argument i in declaration order: mask 5 (bits 0 and 2) keeps the stored
			// latitude and altitude, and bit 10 (1024) clears lastUpdateTime so it becomes now.
			if ((mask & (1 << i)) != 0) {
				args[i] = null;
			}
		}
		$this.updateLocationInfo((Double) args[0], (Double) args[1], (Double) args[2], (Float) args[3], (Float) args[4], (Long) args[5],
				(Long) args[6], (Integer) args[7], (Float) args[8], (Long) args[9], (Long) args[10], (Long) args[11], (Float) args[12],
				(String) args[13], (Long) args[14], (Integer) args[15], (Long) args[16], (Long) args[17], (Long) args[18], (Boolean) args[19]);
	}

	public static final class Companion {
		private Companion() {
		}

		/**
		 * Synchronized on the Companion, so two concurrent first calls still create only one
		 * holder.
		 */
		public synchronized AppStateHolder getInstance() {
			if (instance == null) {
				instance = new AppStateHolder(PrefsProvider.getPrefs(AppContext.getContext()));
			}
			return instance;
		}
	}
}
