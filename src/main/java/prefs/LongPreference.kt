package prefs

import android.content.SharedPreferences
import kotlin.reflect.KProperty

/**
 * A Long property kept in preferences under a fixed key.
 */
class LongPreference(private val sharedPref: SharedPreferences, private val key: String, private val default: Long) {
    operator fun getValue(thisRef: Any?, property: KProperty<*>): Long = sharedPref.getLong(key, default)

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Long) {
        sharedPref.edit().putLong(key, value).apply()
    }
}
