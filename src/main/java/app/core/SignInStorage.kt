/*
 * Keeps one SignInStorage per process, which opens a private preferences file on demand and reads
 * string values from it under a lock. getInstance must run before anything else, and prepare must
 * run before getValue. The first context passed in decides which application context is held.
 */
package app.core

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/** The sign-in values of this process, kept in one private preferences file. */
class SignInStorage private constructor(private val context: Context) {
    /**
     * Guards both the one-time opening of prefs and every read made through getValue.
     */
    val lock: Lock = ReentrantLock()
    lateinit var prefs: SharedPreferences

    fun prepare() {
        lock.withLock {
            // Calling prepare again does nothing, because the isInitialized check runs inside the
            // lock.
            if (!::prefs.isInitialized) prefs = context.getSharedPreferences("sign_in_storage", Context.MODE_PRIVATE)
        }
    }

    /**
     * Returns null for an absent key, and throws if prepare has not run, since prefs is lateinit.
     */
    fun getValue(key: String): String? = lock.withLock { prefs.getString(key, null) }

    companion object {
        private var storage: SignInStorage? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): SignInStorage =
            storage ?: SignInStorage(context.applicationContext).also { storage = it }

        @JvmStatic
        fun keyFor(prefix: String, id: String): String = "$prefix:$id"
    }
}
