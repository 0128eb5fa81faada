/*
 * Serves the SDK's fixed settings: server endpoint URLs, time spans in milliseconds, numeric
 * levels and thresholds, and the names and keys used for preferences, dialogs and notification
 * channels. Every value is a private static final field that a static getter returns. The nested
 * accessor object repeats those getters so callers can also reach them through an instance.
 * Nothing can change after class initialization, so all of this is read-only shared state.
 */
package app.geo.config;

public final class BeaconConfig {
	/**
	 * Created once during class initialization, so it exists before any getter can be called
	 * through it.
	 */
	public static final ConfigAccessor accessor = new ConfigAccessor();

	private static final String versionName = "1.7.31";
	/**
	 * The system property bb.api.base points the SDK at another server (e.g. a stand-in on this
	 * machine).
	 */
	private static final String baseUrl = System.getProperty("bb.api.base", "https://api-sdk.valnerio.jp");
	/**
	 * Every endpoint URL is built by appending a fixed path to baseUrl while the class
	 * initializes. The system property must therefore be set before this class is first used;
	 * setting it later changes none of these strings. With the property unset, each URL starts
	 * with the default host given to getProperty.
	 */
	private static final String monitoringBeaconsUrl = baseUrl + "/bbsdkapi/v1/get_monitoring_beacons";
	private static final String wildcardBeaconInfoUrl = baseUrl + "/bbsdkapi/v1/get_wildcard_beaconinfo";
	private static final String authApikeyUrl = baseUrl + "/bbsdkapi/v1/auth_apikey";
	private static final String sendLogsUrl = baseUrl + "/bbsdkapi/v1/send_logs";
	private static final String addBeaconUrl = baseUrl + "/bbsdkapi/v1/add_beacon";
	private static final String statusUrl = baseUrl + "/bbsdkapi/v1/get_status";
	private static final String registerDeviceTokenUrl = baseUrl + "/bbsdkapi/v1/register_device_token";
	private static final String termsOfUseUrl = baseUrl + "/bbsdkapi/v1/terms_of_use";
	private static final String notifiedContentsUrl = baseUrl + "/bbsdkapi/v1/get_notified_contents";
	private static final String testUserName = "demo_user";
	private static final String testApiKey = "TEST_API_KEY_PLACEHOLDER";

	/**
	 * The level and default fields below are derived from these small integer codes, so changing
	 * one of them shifts those values too.
	 */
	private static final int codeOne = 1;
	private static final int codeTwo = 2;
	private static final int codeThree = 3;
	/**
	 * One minute is 60 * 1000 = 60000 ms, and the interval fields below are multiples of it. They
	 * are int, so any product must stay below Integer.MAX_VALUE, about 24.8 days in milliseconds.
	 */
	private static final int minuteMs = 60 * 1000;
	/**
	 * Fifteen minutes: 15 * 60000 = 900000 ms.
	 */
	private static final int quarterHourMs = minuteMs * 15;

	private static final int levelOne = 1;
	/**
	 * levelOne is a literal 1, while levelTwo and levelThree alias codeTwo and codeThree, giving
	 * the ascending values 1, 2 and 3.
	 */
	private static final int levelTwo = codeTwo;
	private static final int levelThree = codeThree;
	/**
	 * The three intervals are not declared in size order. Long is 10 * 60000 = 600000 ms, short is
	 * 60000 ms and medium is 3 * 60000 = 180000 ms, so short < medium < long.
	 */
	private static final int longIntervalMs = minuteMs * 10;
	private static final int shortIntervalMs = minuteMs;
	private static final int mediumIntervalMs = minuteMs * 3;

	private static final double smallFraction = 0.00003;
	private static final int timeoutLong = 1000 * 60 * 10;
	private static final double smallRatio = 0.005;
	/**
	 * rssiRatio (0.2) and distanceLimit (3.0) are unitless doubles in this class; only
	 * getRssiRatio and getDistanceLimit expose them.
	 */
	private static final double rssiRatio = 0.2;
	private static final double distanceLimit = 3.0;
	/**
	 * A plain count of 120, returned by getRetryLimit; this class attaches no unit or loop to it.
	 */
	private static final int retryLimit = 120;

	/**
	 * One day as a long literal: 24 * 60 * 60 * 1000 = 86400000 ms.
	 */
	private static final long oneDayMs = 86400000L;
	/**
	 * This is a float, so dividing a millisecond count by it yields fractional seconds, e.g. 2500
	 * / 1000.0f = 2.5 rather than the integer 2.
	 */
	private static final float msPerSecond = 1000.0f;
	/**
	 * Timeouts in milliseconds: 10000 ms = 10 s for connecting and 20000 ms = 20 s for reading.
	 */
	private static final int connectTimeoutMs = 10000;
	private static final int readTimeoutMs = 20000;
	/**
	 * Both defaults are codeOne - 1 = 0, one below levelOne, so they fall outside the 1 to 3 level
	 * range.
	 */
	private static final int defaultState = codeOne - 1;
	private static final int defaultLevel = codeOne - 1;
	private static final String unknownLabel = "UNKNOWN";
	private static final String workerName = "jp.valnerio.worker";

	/**
	 * Fixed English error texts, returned unchanged with no formatting or arguments.
	 */
	private static final String networkErrorMessage = "Network Error.";
	private static final String realmErrorMessage = "Realm Error.";
	private static final String unknownErrorMessage = "Unknown Error.";
	/**
	 * The strings from here down are keys, preference file names and channel ids. They only work
	 * as exact matches, so a changed value no longer matches anything saved under the old one.
	 */
	private static final String notifiedResponseBodyKey = "key.notified.response.body";
	private static final String settingsPrefName = "jp.valnerio.setting.pref";
	private static final String urlPrefName = "jp.valnerio.url";
	private static final String locationPrefName = "jp.valnerio.location.pref";
	private static final String rangeIdKey = "key.bb.location.rangeId";
	private static final String updateIntervalKey = "key.bb.location.updateInterval";
	private static final String testPrefName = "jp.valnerio.test.pref";
	private static final String testBeaconListJsonKey = "key.bb.test.beaconlistjson";
	private static final String dialogTitleKey = "key.bb.dialog.title";
	private static final String dialogMessageKey = "key.bb.dialog.message";
	private static final String dialogStyleKey = "key.bb.dialog.style";
	/**
	 * Three distinct notification channel ids; getOldNotificationChannelId returns the third one,
	 * noBadgeChannelId.
	 */
	private static final String notificationChannelId = "bb_systems";
	private static final String notificationsChannelId = "bb_notifications";
	private static final String noBadgeChannelId = "bb_systems_nobadge";

	/**
	 * Each static getter below returns its field unchanged. Primitives come back by value and
	 * strings are immutable, so callers cannot alter the stored settings.
	 */
	public static final String getVersionName() {
		return versionName;
	}

	public static final long getOneDayMs() {
		return oneDayMs;
	}

	public static final int getRetryLimit() {
		return retryLimit;
	}

	public static final String getMonitoringBeaconsUrl() {
		return monitoringBeaconsUrl;
	}

	public static final String getAuthApikeyUrl() {
		return authApikeyUrl;
	}

	public static final String getSendLogsUrl() {
		return sendLogsUrl;
	}

	public static final String getWildcardBeaconInfoUrl() {
		return wildcardBeaconInfoUrl;
	}

	public static final String getRegisterDeviceTokenUrl() {
		return registerDeviceTokenUrl;
	}

	public static final String getTermsOfUseUrl() {
		return termsOfUseUrl;
	}

	public static final String getNotifiedContentsUrl() {
		return notifiedContentsUrl;
	}

	public static final String getTestUserName() {
		return testUserName;
	}

	public static final String getTestApiKey() {
		return testApiKey;
	}

	public static final String getStatusUrl() {
		return statusUrl;
	}

	public static final int getShortIntervalMs() {
		return shortIntervalMs;
	}

	public static final int getMediumIntervalMs() {
		return mediumIntervalMs;
	}

	public static final int getLongIntervalMs() {
		return longIntervalMs;
	}

	public static final int getLevelOne() {
		return levelOne;
	}

	public static final int getLevelTwo() {
		return levelTwo;
	}

	public static final int getLevelThree() {
		return levelThree;
	}

	public static final double getRssiRatio() {
		return rssiRatio;
	}

	public static final double getDistanceLimit() {
		return distanceLimit;
	}

	public static final int getConnectTimeoutMs() {
		return connectTimeoutMs;
	}

	public static final int getReadTimeoutMs() {
		return readTimeoutMs;
	}

	public static final float getMsPerSecond() {
		return msPerSecond;
	}

	public static final int getDefaultState() {
		return defaultState;
	}

	public static final int getDefaultLevel() {
		return defaultLevel;
	}

	public static final String getUnknownLabel() {
		return unknownLabel;
	}

	public static final String getWorkerName() {
		return workerName;
	}

	public static final String getNetworkErrorMessage() {
		return networkErrorMessage;
	}

	public static final String getUnknownErrorMessage() {
		return unknownErrorMessage;
	}

	public static final String getNotifiedResponseBodyKey() {
		return notifiedResponseBodyKey;
	}

	public static final String getLocationPrefName() {
		return locationPrefName;
	}

	public static final String getRangeIdKey() {
		return rangeIdKey;
	}

	public static final String getUpdateIntervalKey() {
		return updateIntervalKey;
	}

	public static final String getTestPrefName() {
		return testPrefName;
	}

	public static final String getTestBeaconListJsonKey() {
		return testBeaconListJsonKey;
	}

	public static final String getDialogTitleKey() {
		return dialogTitleKey;
	}

	public static final String getDialogMessageKey() {
		return dialogMessageKey;
	}

	public static final String getDialogStyleKey() {
		return dialogStyleKey;
	}

	public static final String getNotificationChannelId() {
		return notificationChannelId;
	}

	public static final String getNotificationsChannelId() {
		return notificationsChannelId;
	}

	/**
	 * Reads noBadgeChannelId; the getter name and the field name differ, so search for both when
	 * changing this value.
	 */
	public static final String getOldNotificationChannelId() {
		return noBadgeChannelId;
	}

	public static final String getSettingsPrefName() {
		return settingsPrefName;
	}

	public static final int getQuarterHourMs() {
		return quarterHourMs;
	}

	public static final int getMinuteMs() {
		return minuteMs;
	}

	/**
	 * Instance-style view of the same settings. Each method forwards to the static getter of the
	 * same name, so a value changed in a field shows up through both routes.
	 */
	public static final class ConfigAccessor {
		/**
		 * Private, so outside code cannot create instances beyond the accessor field.
		 */
		private ConfigAccessor() {
		}

		public final String getVersionName() {
			return BeaconConfig.getVersionName();
		}

		public final long getOneDayMs() {
			return BeaconConfig.getOneDayMs();
		}

		public final int getRetryLimit() {
			return BeaconConfig.getRetryLimit();
		}

		public final String getMonitoringBeaconsUrl() {
			return BeaconConfig.getMonitoringBeaconsUrl();
		}

		public final String getAuthApikeyUrl() {
			return BeaconConfig.getAuthApikeyUrl();
		}

		public final String getSendLogsUrl() {
			return BeaconConfig.getSendLogsUrl();
		}

		public final String getWildcardBeaconInfoUrl() {
			return BeaconConfig.getWildcardBeaconInfoUrl();
		}

		public final String getRegisterDeviceTokenUrl() {
			return BeaconConfig.getRegisterDeviceTokenUrl();
		}

		public final String getTermsOfUseUrl() {
			return BeaconConfig.getTermsOfUseUrl();
		}

		public final String getNotifiedContentsUrl() {
			return BeaconConfig.getNotifiedContentsUrl();
		}

		public final String getTestUserName() {
			return BeaconConfig.getTestUserName();
		}

		public final String getTestApiKey() {
			return BeaconConfig.getTestApiKey();
		}

		public final String getStatusUrl() {
			return BeaconConfig.getStatusUrl();
		}

		public final int getShortIntervalMs() {
			return BeaconConfig.getShortIntervalMs();
		}

		public final int getMediumIntervalMs() {
			return BeaconConfig.getMediumIntervalMs();
		}

		public final int getLongIntervalMs() {
			return BeaconConfig.getLongIntervalMs();
		}

		public final int getLevelOne() {
			return BeaconConfig.getLevelOne();
		}

		public final int getLevelTwo() {
			return BeaconConfig.getLevelTwo();
		}

		public final int getLevelThree() {
			return BeaconConfig.getLevelThree();
		}

		public final double getRssiRatio() {
			return BeaconConfig.getRssiRatio();
		}

		public final double getDistanceLimit() {
			return BeaconConfig.getDistanceLimit();
		}

		public final int getConnectTimeoutMs() {
			return BeaconConfig.getConnectTimeoutMs();
		}

		public final int getReadTimeoutMs() {
			return BeaconConfig.getReadTimeoutMs();
		}

		public final float getMsPerSecond() {
			return BeaconConfig.getMsPerSecond();
		}

		public final int getDefaultState() {
			return BeaconConfig.getDefaultState();
		}

		public final int getDefaultLevel() {
			return BeaconConfig.getDefaultLevel();
		}

		public final String getUnknownLabel() {
			return BeaconConfig.getUnknownLabel();
		}

		public final String getWorkerName() {
			return BeaconConfig.getWorkerName();
		}

		public final String getNetworkErrorMessage() {
			return BeaconConfig.getNetworkErrorMessage();
		}

		public final String getUnknownErrorMessage() {
			return BeaconConfig.getUnknownErrorMessage();
		}

		public final String getNotifiedResponseBodyKey() {
			return BeaconConfig.getNotifiedResponseBodyKey();
		}

		public final String getLocationPrefName() {
			return BeaconConfig.getLocationPrefName();
		}

		public final String getRangeIdKey() {
			return BeaconConfig.getRangeIdKey();
		}

		public final String getUpdateIntervalKey() {
			return BeaconConfig.getUpdateIntervalKey();
		}

		public final String getTestPrefName() {
			return BeaconConfig.getTestPrefName();
		}

		public final String getTestBeaconListJsonKey() {
			return BeaconConfig.getTestBeaconListJsonKey();
		}

		public final String getDialogTitleKey() {
			return BeaconConfig.getDialogTitleKey();
		}

		public final String getDialogMessageKey() {
			return BeaconConfig.getDialogMessageKey();
		}

		public final String getDialogStyleKey() {
			return BeaconConfig.getDialogStyleKey();
		}

		public final String getNotificationChannelId() {
			return BeaconConfig.getNotificationChannelId();
		}

		public final String getNotificationsChannelId() {
			return BeaconConfig.getNotificationsChannelId();
		}

		public final String getOldNotificationChannelId() {
			return BeaconConfig.getOldNotificationChannelId();
		}

		/**
		 * Returns 900000 ms as an int, like the other millisecond spans except getOneDayMs, which
		 * is a long.
		 */
		public final int getQuarterHourMs() {
			return BeaconConfig.getQuarterHourMs();
		}

		public final int getMinuteMs() {
			return BeaconConfig.getMinuteMs();
		}
	}
}
