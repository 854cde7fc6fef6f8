/*
 * Forwards warnings, with an optional throwable, and debug lines to the platform log.
 */
package logging

import android.util.Log

object CameraLog {
    fun warn(tag: String, message: String, t: Throwable?) {
        Log.w(tag, message, t)
    }

    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }
}
