/*
 * Persists the scan settings of a UserStatusData in preferences and rebuilds a ScanConfig from
 * them on each read; save also hands the holiday list to MonitorStore.
 */
package app.beacon.log

import android.content.SharedPreferences
import be.UserStatusData
import core.AppContext
import model.ScanConfig
import settings.PrefsProvider

/**
 * get_status で取得したスキャン設定の保存先。
 */
class AuthStore private constructor(private val prefs: SharedPreferences) {

    /**
     * Read fresh from preferences on each access; a key that was never saved falls back to the
     * matching ScanConfig default.
     */
    val scanConfig: ScanConfig
        get() {
            val default = ScanConfig()
            return ScanConfig(
                prefs.getBoolean(KEY_ENABLED, default.isEnabled),
                prefs.getInt(KEY_LOG_LIMIT, default.logLimit),
                prefs.getInt(KEY_SCAN_INTERVAL, default.scanIntervalSec),
                prefs.getInt(KEY_RESTART_THRESHOLD, default.restartThresholdSec)
            )
        }

    /**
     * The four settings and the holidays go in two separate commits, so a read between them sees
     * the new settings with the old holidays; data.userId is not stored here.
     */
    fun save(data: UserStatusData) {
        prefs.edit()
            .putBoolean(KEY_ENABLED, data.enabled)
            .putInt(KEY_LOG_LIMIT, data.logLimit)
            .putInt(KEY_SCAN_INTERVAL, data.scanIntervalSec)
            .putInt(KEY_RESTART_THRESHOLD, data.restartThresholdSec)
            .commit()
        MonitorStore.getInstance().saveHolidays(data.holidays)
    }

    companion object INSTANCE {
        private const val KEY_ENABLED = "key.bb.status.enabled"
        private const val KEY_LOG_LIMIT = "key.bb.status.logLimit"
        private const val KEY_SCAN_INTERVAL = "key.bb.status.scanIntervalSec"
        private const val KEY_RESTART_THRESHOLD = "key.bb.status.restartThresholdSec"

        @Volatile
        private var instance: AuthStore? = null

        fun getInstance(): AuthStore =
            instance ?: synchronized(this) {
                // Double-checked: the @Volatile field is read without the lock, and only the first
                // caller under the lock creates the store.
                instance ?: AuthStore(PrefsProvider.getPrefs(AppContext.getContext())).also { instance = it }
            }
    }
}
