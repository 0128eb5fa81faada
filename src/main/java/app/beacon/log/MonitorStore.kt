/*
 * Stores holidays as one comma-joined preference string, and answers whether a given day is among
 * them by splitting that string again.
 */
package app.beacon.log

import android.content.SharedPreferences
import core.AppContext
import settings.PrefsProvider

/**
 * get_status で取得した祝日の保存先。
 */
class MonitorStore private constructor(private val prefs: SharedPreferences) {

    /** @param day yyyy-MM-dd */
    fun isHoliday(day: String): Boolean =
        (prefs.getString(KEY_HOLIDAYS, "") ?: "").split(",").contains(day)

    /**
     * Replaces the whole list; AuthStore.save calls this with a UserStatusData's holidays. A day
     * matches only as a whole entry, so the day strings must not contain commas.
     */
    fun saveHolidays(holidays: List<String>) {
        prefs.edit().putString(KEY_HOLIDAYS, holidays.joinToString(",")).commit()
    }

    companion object {
        private const val KEY_HOLIDAYS = "key.bb.status.holidays"

        @Volatile
        private var instance: MonitorStore? = null

        fun getInstance(): MonitorStore =
            instance ?: synchronized(this) {
                instance ?: MonitorStore(PrefsProvider.getPrefs(AppContext.getContext())).also { instance = it }
            }
    }
}
