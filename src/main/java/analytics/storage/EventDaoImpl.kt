/*
 * Stores analytics events in one SQLite table and reads them back. toValues flattens an event into
 * columns, with params as Gson JSON and geo, wifi and cells as converter JSON, and fromCursor
 * rebuilds the event. Every DAO call switches to Dispatchers.IO through io. Updates and deletes by
 * id or status build an IN clause with one bound placeholder per value. Ids come from
 * AUTOINCREMENT, so reads in id order follow insertion order.
 */
package analytics.storage

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.google.gson.Gson
import com.priravik.analytics.data.entity.AnalyticsEvent
import app.reflect.TypeCapture
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * EventDao over a plain SQLite table (the project has no Room compiler); geo columns go through
 * GeoDataConverter as the Room converters would.
 */
class EventDaoImpl(context: Context, name: String? = DB_NAME) : EventDao {

    private val converter = GeoDataConverter()
    private val gson = Gson()

    /**
     * The application context keeps the helper from holding an activity. A null name gives an
     * in-memory database, as SQLiteOpenHelper defines.
     */
    private val helper = object : SQLiteOpenHelper(context.applicationContext ?: context, name, null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE $TABLE (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, params TEXT, " +
                    "timestamp INTEGER NOT NULL, session_id TEXT, status INTEGER NOT NULL, screen_name TEXT, " +
                    "udid TEXT, id_base INTEGER, id_login INTEGER, locale TEXT, geo TEXT, wifi TEXT, cells TEXT)"
            )
        }

        // Any version change drops the table, and every stored event with it, before recreating
        // it.
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            db.execSQL("DROP TABLE IF EXISTS $TABLE")
            onCreate(db)
        }
    }

    override suspend fun insertEvents(value: List<AnalyticsEvent>) = io {
        val db = helper.writableDatabase
        // One transaction writes the whole batch in a single commit. If anything throws before
        // setTransactionSuccessful, endTransaction rolls back all rows of the batch.
        db.beginTransaction()
        try {
            for (event in value) {
                db.insert(TABLE, null, toValues(event))
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    override suspend fun getEventsByStatus(status: AnalyticsEvent.Status): List<AnalyticsEvent> = io {
        // Status is compared as the converter's integer, passed as a string bind argument.
        helper.readableDatabase.query(
            TABLE, null, "status = ?", arrayOf(converter.statusToValue(status).toString()), null, null, "id ASC"
        ).use { cursor ->
            val result = ArrayList<AnalyticsEvent>()
            while (cursor.moveToNext()) result.add(fromCursor(cursor))
            result
        }
    }

    override suspend fun assignSessionToEvents(idList: List<Long>, sessionId: String) = io {
        update(idList, ContentValues().apply { put("session_id", sessionId) })
    }

    override suspend fun deleteEventsByIds(list: List<Long>) = io {
        // An empty list returns without opening the database.
        if (list.isNotEmpty()) {
            helper.writableDatabase.delete(TABLE, "id IN (${placeholders(list.size)})", list.map { it.toString() }.toTypedArray())
        }
    }

    override suspend fun deleteEventsByStatuses(list: List<AnalyticsEvent.Status>) = io {
        if (list.isNotEmpty()) {
            helper.writableDatabase.delete(
                TABLE, "status IN (${placeholders(list.size)})", list.map { converter.statusToValue(it).toString() }.toTypedArray()
            )
        }
    }

    override suspend fun updateEventStatus(idList: List<Long>, status: AnalyticsEvent.Status) = io {
        update(idList, ContentValues().apply { put("status", converter.statusToValue(status)) })
    }

    suspend fun count(): Int = io {
        // An empty result cursor gives 0.
        helper.readableDatabase.rawQuery("SELECT COUNT(*) FROM $TABLE", null).use { if (it.moveToFirst()) it.getInt(0) else 0 }
    }

    private fun update(idList: List<Long>, values: ContentValues) {
        if (idList.isEmpty()) return
        helper.writableDatabase.update(TABLE, values, "id IN (${placeholders(idList.size)})", idList.map { it.toString() }.toTypedArray())
    }

    /**
     * placeholders(3) gives "?,?,?", which the caller pairs with three bind arguments.
     */
    private fun placeholders(count: Int) = List(count) { "?" }.joinToString(",")

    /**
     * The id column is left out so SQLite assigns the next one.
     */
    private fun toValues(event: AnalyticsEvent) = ContentValues().apply {
        put("name", event.name)
        put("params", gson.toJson(event.params))
        put("timestamp", event.timestamp)
        put("session_id", event.sessionId)
        put("status", converter.statusToValue(event.status))
        put("screen_name", event.screenName)
        put("udid", event.udid)
        put("id_base", event.idBase)
        put("id_login", event.idLogin)
        put("locale", event.locale)
        put("geo", event.geoData?.let { converter.toJsonGeoData(it) })
        put("wifi", event.wifi?.let { converter.toJsonWiFiList(it) })
        put("cells", event.cells?.let { converter.toJsonMobileCells(it) })
    }

    private fun fromCursor(c: Cursor): AnalyticsEvent {
        // Both helpers turn SQL NULL into Kotlin null, and both throw if the column is missing
        // from the cursor.
        fun str(col: String) = c.getColumnIndexOrThrow(col).let { if (c.isNull(it)) null else c.getString(it) }
        fun int(col: String) = c.getColumnIndexOrThrow(col).let { if (c.isNull(it)) null else c.getInt(it) }
        // A null params column, or one Gson cannot read as a string map, yields an empty map
        // instead of failing the whole read.
        val params: Map<String, String> = str("params")?.let {
            runCatching { gson.fromJson<Map<String, String>>(it, object : TypeCapture<Map<String, String>>() {}.getType()) }.getOrNull()
        } ?: emptyMap()
        return AnalyticsEvent(
            id = c.getLong(c.getColumnIndexOrThrow("id")),
            name = str("name").orEmpty(),
            params = params,
            timestamp = c.getLong(c.getColumnIndexOrThrow("timestamp")),
            sessionId = str("session_id"),
            status = converter.statusFromValue(int("status")),
            screenName = str("screen_name"),
            udid = str("udid"),
            idBase = int("id_base"),
            idLogin = int("id_login"),
            locale = str("locale"),
            geoData = converter.parseGeoData(str("geo")),
            wifi = converter.parseWiFiList(str("wifi")),
            cells = converter.parseMobileCellList(str("cells")),
        )
    }

    /**
     * withContext suspends the caller until the block finishes on an IO thread and returns its
     * value, so callers on the main thread are not blocked.
     */
    private suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) { block() }

    companion object {
        const val DB_NAME = "priravik_analytics.db"
        private const val TABLE = "analytics_events"
    }
}
