/*
 * Opens a version 1 SQLite file of timestamped events and creates the events table on first open.
 * It also carries a clock and an age setting, alongside small value and function types.
 */
package eventstore

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class EventDatabase(context: Context, val wallClock: WallClock, val config: EventStoreConfig) :
    SQLiteOpenHelper(context, "events.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // Each row is only an id and a millisecond timestamp, and the timestamp may not be null.
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, timestamp_ms INTEGER NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) { }

    /**
     * The first call creates or opens the file, running onCreate when the table does not yet
     * exist.
     */
    fun getDatabase(): SQLiteDatabase = writableDatabase
}

/** Handed in: the time now, in milliseconds. */
fun interface WallClock {
    fun getTime(): Long
}

class EventStoreConfig(val eventCleanUpAgeMs: Long)

/**
 * As a data class it is compared by key and value, so equal entries collapse inside a set.
 */
data class MetadataEntry(val key: String, val value: String)

interface StoreFunction {
    fun apply(p0: Any?): Any?
}
