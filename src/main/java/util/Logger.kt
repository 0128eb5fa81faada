/*
 * Writes SDK messages to logcat: log at info level, debug at debug level.
 */
package util

import android.util.Log

/**
 * SDK のログ出力。
 */
object Logger {
    fun log(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }
}
