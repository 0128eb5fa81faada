package storage;

import android.content.Context;
import android.content.SharedPreferences;

import settings.PrefsProvider;

/**
 * Keeps the API key handed over by the Dart side.
 */
public final class ApiKeyStore {
	private static final String KEY = "key.app.apiKey";

	private final SharedPreferences prefs;

	public ApiKeyStore(Context context) {
		prefs = PrefsProvider.getPrefs(context);
	}

	public void saveApiKey(String apiKey) {
		prefs.edit().putString(KEY, apiKey).apply();
	}

	/**
	 * "" when no key is stored.
	 */
	public String getApiKey() {
		return prefs.getString(KEY, "");
	}
}
