/*
 * Keeps the API key, user ID and terms-agreed time under separate preference keys. Each setter
 * commits synchronously, and deviceInfo reads all three fresh into a DeviceInfo.
 */
package app.beacon.log

import android.content.SharedPreferences
import core.AppContext
import model.DeviceInfo
import settings.PrefsProvider

/**
 * 端末情報 (API キー、ユーザー ID、利用規約同意時刻) の保存先。
 */
class DeviceStore private constructor(private val prefs: SharedPreferences) {

    /**
     * Unset keys read as an empty API key and as zero for the user ID and the agreed time.
     */
    val deviceInfo: DeviceInfo
        get() = DeviceInfo(
            apiKey = prefs.getString(KEY_API_KEY, "") ?: "",
            userId = prefs.getLong(KEY_USER_ID, 0L),
            termsAgreed = prefs.getLong(KEY_TERMS_AGREED, 0L)
        )

    fun setApiKey(apiKey: String) {
        prefs.edit().putString(KEY_API_KEY, apiKey).commit()
    }

    /**
     * AppStateHolder.updateLocationInfo writes a non-null user ID through here.
     */
    fun setUserId(userId: Long) {
        prefs.edit().putLong(KEY_USER_ID, userId).commit()
    }

    /** 利用規約に同意した時刻 (ミリ秒) を記録します。 */
    fun commitUserAgreed(termsAgreedTime: Long) {
        prefs.edit().putLong(KEY_TERMS_AGREED, termsAgreedTime).commit()
    }

    companion object INSTANCE {
        private const val KEY_API_KEY = "key.bb.device.apiKey"
        private const val KEY_USER_ID = "key.bb.device.userId"
        private const val KEY_TERMS_AGREED = "key.bb.device.termsAgreed"

        @Volatile
        private var instance: DeviceStore? = null

        fun getInstance(): DeviceStore =
            instance ?: synchronized(this) {
                // Created once under the companion's lock from PrefsProvider's preferences.
                instance ?: DeviceStore(PrefsProvider.getPrefs(AppContext.getContext())).also { instance = it }
            }
    }
}
