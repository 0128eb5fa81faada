package prefs

import android.content.SharedPreferences
import kotlin.reflect.KProperty

/**
 * A String property kept in preferences under a fixed key.
 */
class ChannelIdStore(private val sharedPref: SharedPreferences, private val key: String, private val default: String) {
    operator fun getValue(thisRef: Any?, property: KProperty<*>): String = sharedPref.getString(key, default) ?: default

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: String) {
        sharedPref.edit().putString(key, value).apply()
    }
}
