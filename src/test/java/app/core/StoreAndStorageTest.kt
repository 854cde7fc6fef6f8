/*
 * Checks four things. Events are cleaned up by age, and metadata rows are grouped by id. Install
 * results are passed through an ordered broadcast and logged, and one route is removed from a set.
 * It also checks that sign-in storage resolves to one per-process instance whose cleanup empties
 * its file.
 */
package app.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.MatrixCursor
import android.os.Looper
import android.util.Log
import androidx.profileinstaller.ProfileInstallReceiver
import eventstore.EventDatabase
import eventstore.EventStoreConfig
import eventstore.MetadataEntry
import okhttp3.Address
import okhttp3.Authenticator
import okhttp3.ConnectionSpec
import okhttp3.Dns
import okhttp3.Protocol
import okhttp3.Route
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.IOException
import java.io.Serializable
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import javax.net.SocketFactory

@RunWith(RobolectricTestRunner::class)
class StoreAndStorageTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun deleteOldEventsRemovesOnlyOlderEvents() {
        // The clock reads 10000 and the age limit is 3000, so events before 7000 count as old.
        val events = EventDatabase(context, { 10000L }, EventStoreConfig(3000))
        for (time in listOf(100L, 6999L, 7000L, 9000L)) {
            events.getDatabase().execSQL("INSERT INTO events (timestamp_ms) VALUES (?)", arrayOf(time))
        }
        // 100 and 6999 are deleted, so 2 is returned; 7000 sits exactly at the cutoff and stays.
        assertEquals(2, Dispatcher(12, events).deleteOldEvents())
        events.getDatabase().rawQuery("SELECT MIN(timestamp_ms), COUNT(*) FROM events", null).use {
            it.moveToFirst()
            assertEquals(7000L to 2, it.getLong(0) to it.getInt(1))
        }
    }

    @Test
    fun applyGroupsRowsByIdAndCollapsesDuplicates() {
        val rows = MatrixCursor(arrayOf("id", "key", "value"))
        // Id 1 gets rows a, a and c, while id 2 gets b.
        for ((id, key) in listOf(1L to "a", 2L to "b", 1L to "a", 1L to "c")) rows.addRow(arrayOf<Any>(id, key, "v"))
        val groups = HashMap<Long, MutableSet<MetadataEntry>>()
        // apply fills the map it was given and returns null.
        assertNull(Dispatcher(14, groups).apply(rows))
        // The repeated (1, "a") row collapses because equal MetadataEntry values are one element
        // of a set.
        assertEquals(mapOf(1L to setOf(MetadataEntry("a", "v"), MetadataEntry("c", "v")), 2L to setOf(MetadataEntry("b", "v"))), groups)
    }

    private fun install(code: Int, error: Serializable?): Int {
        val receiver = object : ProfileInstallReceiver() {
            // The test expects onInstallResult to set this receiver's result code, which the
            // ordered broadcast then passes on to last.
            override fun onReceive(context: Context, intent: Intent) = Dispatcher(7, this).onInstallResult(code, error)
        }
        context.registerReceiver(receiver, IntentFilter("test.INSTALL"), Context.RECEIVER_EXPORTED)
        // Stays -1 if the final receiver never runs.
        var result = -1
        val last = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                result = resultCode
            }
        }
        // An ordered broadcast runs the registered receiver first and last after it, starting from
        // result code 0.
        context.sendOrderedBroadcast(Intent("test.INSTALL"), null, last, null, 0, null, null)
        // Broadcasts are delivered on the main looper, so it must be idled before result is read.
        shadowOf(Looper.getMainLooper()).idle()
        // Unregistered so that a later install call does not also run this receiver.
        context.unregisterReceiver(receiver)
        return result
    }

    @Test
    fun installResultSetsResultCodeAndLogs() {
        val failure = IOException("no space")
        // Code 7 with an error comes back as the result code and is logged at ERROR with the error
        // attached.
        assertEquals(7, install(7, failure))
        val error = ShadowLog.getLogsForTag("ProfileInstaller").last()
        assertEquals(listOf(Log.ERROR, "RESULT_IO_EXCEPTION", failure), listOf(error.type, error.msg, error.throwable))

        // Code 1 without an error is logged at DEBUG instead.
        assertEquals(1, install(1, null))
        val debug = ShadowLog.getLogsForTag("ProfileInstaller").last()
        assertEquals(listOf(Log.DEBUG, "RESULT_INSTALL_SUCCESS"), listOf(debug.type, debug.msg))
    }

    @Test
    fun removeTakesOneRouteOut() {
        val address = Address("example.com", 80, Dns.SYSTEM, SocketFactory.getDefault(), null, null, null,
            Authenticator.NONE, null, listOf(Protocol.HTTP_1_1), listOf(ConnectionSpec.CLEARTEXT), ProxySelector.getDefault())
        // The two routes differ only by port, 80 and 8080; createUnresolved avoids a DNS lookup.
        val (kept, failed) = listOf(80, 8080).map { Route(address, Proxy.NO_PROXY, InetSocketAddress.createUnresolved("example.com", it)) }
        val routes = Dispatcher(15)
        @Suppress("UNCHECKED_CAST")
        (routes.payload as LinkedHashSet<Route>).addAll(listOf(failed, kept))
        // Only failed is taken out, leaving kept as the sole route.
        routes.remove(failed)
        assertEquals(setOf(kept), routes.payload)
    }

    @Test
    fun signInStorageIsReadOncePerProcessAndCleared() {
        val storage = SignInStorage.getInstance(context)
        storage.prepare()
        // commit writes synchronously, so both values are in place before the instance below is
        // created.
        storage.prefs.edit()
            .putString("defaultGoogleSignInAccount", "7")
            .putString(SignInStorage.keyFor("googleSignInOptions", "7"), "not json")
            .commit()
        // Resets instance before the first getInstance call, after which repeated calls return one
        // object.
        Dispatcher.instance = null

        val first = Dispatcher.getInstance(context)
        assertSame(first, Dispatcher.getInstance(context))
        // The new instance wraps the same process-wide SignInStorage.
        assertSame(storage, first.payload)
        first.clearStorage()
        assertNull(storage.getValue("defaultGoogleSignInAccount"))
        // Both keys are gone, including the one built by keyFor.
        assertTrue(storage.prefs.all.isEmpty())
    }
}
