/*
 * Opens the SDK's private settings preferences under the file name BeaconConfig supplies, so
 * callers of getPrefs share one store.
 */
package settings;

import android.content.Context;
import android.content.SharedPreferences;

import app.geo.config.BeaconConfig;

/**
 * The SDK's settings preferences.
 */
public final class PrefsProvider {
	private PrefsProvider() {
	}

	public static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(BeaconConfig.getSettingsPrefName(), Context.MODE_PRIVATE);
	}
}
