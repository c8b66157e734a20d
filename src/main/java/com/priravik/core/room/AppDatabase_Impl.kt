/*
 * Implements AppDatabase over a SupportSQLiteOpenHelper. The helper creates every table from
 * SCHEMA on first open; on a version change it drops all TABLES and recreates them, so all rows
 * are lost. Each DAO is a lazily built anonymous object whose methods run SQL on the writable
 * database through shared helpers. queryList maps rows, countOf reads one integer, insertRow
 * inserts ContentValues with REPLACE by default, and execDelete binds arguments to a compiled
 * statement. JSON payloads are stored and read back as text, except for cities, which are
 * serialized with Gson here. No method opens a transaction, so multi-row inserts and multi-table
 * deletes run as separate statements.
 */
package com.priravik.core.room

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import app.model.City
import app.trip.data.ArchiveOrderDateWrapper
import app.trip.data.CountryDao
import app.trip.data.CountryInfoWrapper
import app.trip.data.CountryWrapper
import app.trip.data.FavoriteDao
import app.trip.data.FavoriteWrapper
import app.trip.data.HelloStore
import app.trip.data.HelloWrapper
import app.trip.data.IdentityStatusWrapper
import app.trip.data.IdentityStore
import app.trip.data.KeyValueDao
import app.trip.data.KeyValueEntity
import app.trip.data.MenuClickDao
import app.trip.data.MenuClickEntity
import app.trip.data.OrderEntity
import app.trip.data.PushMessageDao
import app.trip.data.PushMessageEntity
import app.trip.data.TariffDao
import app.trip.data.TariffWrapper
import app.trip.data.TripDao
import app.trip.data.TripDetailsEntity
import app.trip.data.TripDetailsWrapper
import app.trip.data.TripEntity
import app.trip.data.TripWrapper
import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import com.google.gson.Gson

/**
 * The implementation Room's annotation processor would generate for [AppDatabase] (it cannot run
 * on Kotlin sources here), written by hand: the schema, and each DAO as plain SQL with bound
 * parameters. Room.databaseBuilder finds it by its name.
 */
class AppDatabase_Impl : AppDatabase() {

    /**
     * This getter runs on every access rather than being cached. Every DAO call goes through the
     * helper's writable database, which opens the file on first use and runs onCreate or onUpgrade
     * at that point.
     */
    private val db: SupportSQLiteDatabase get() = openHelper.writableDatabase

    /**
     * Room calls this during initialization. The helper it builds uses the database name and
     * helper factory given to Room's builder.
     */
    override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
        // The helper compares VERSION with the version stored in the file; a higher VERSION leads
        // to onUpgrade.
        val callback = object : SupportSQLiteOpenHelper.Callback(VERSION) {
            override fun onCreate(db: SupportSQLiteDatabase) {
                // Every statement uses IF NOT EXISTS, so running them over existing tables leaves
                // those tables and their rows as they are.
                SCHEMA.forEach { db.execSQL(it) }
            }

            override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {
                // Any upgrade discards all data: each table in TABLES is dropped, then onCreate
                // rebuilds them from SCHEMA. A table present in SCHEMA but missing from TABLES
                // would keep its old layout, because its CREATE has IF NOT EXISTS.
                TABLES.forEach { db.execSQL("DROP TABLE IF EXISTS `$it`") }
                onCreate(db)
            }

            override fun onOpen(db: SupportSQLiteDatabase) {
                // Hands the opened database to RoomDatabase and starts invalidation tracking for
                // the tables given in createInvalidationTracker.
                mDatabase = db
                internalInitInvalidationTracker(db)
            }
        }
        // Only the name and the callback are set, so the file name comes from Room's
        // configuration.
        val configuration = SupportSQLiteOpenHelper.Configuration.builder(config.context)
            .name(config.name)
            .callback(callback)
            .build()
        // The factory comes from Room's builder, so a factory set there decides how the file is
        // opened.
        return config.sqliteOpenHelperFactory.create(configuration)
    }

    /**
     * Both maps are empty, so no views or shadow tables are registered. Only the names in TABLES
     * are known to the tracker.
     */
    override fun createInvalidationTracker(): InvalidationTracker =
        InvalidationTracker(this, HashMap(), HashMap(), *TABLES)

    override fun clearAllTables() {
        // Deletes the rows table by table as separate statements. Table layouts stay, and so do
        // the AUTOINCREMENT counters, so new ids continue from the old maximum.
        TABLES.forEach { db.execSQL("DELETE FROM `$it`") }
    }

    // --- helpers ---

    private fun <T> queryList(sql: String, vararg args: Any?, read: (Cursor) -> T): List<T> =
        db.query(SimpleSQLiteQuery(sql, args)).use { cursor ->
            val items = ArrayList<T>()
            // Adds one item per row, in the cursor's order. The args are bound by position
            // according to their runtime type, and read must only read the current row.
            while (cursor.moveToNext()) items.add(read(cursor))
            // use closes the cursor before the list is returned. A query with no rows gives an
            // empty list.
            items
        }

    /**
     * Reads the first column of the first row, or 0 when there is no row. Every caller passes a
     * COUNT(*) query, which always returns exactly one row.
     */
    private fun countOf(sql: String, vararg args: Any?): Int =
        queryList(sql, *args) { it.getInt(0) }.firstOrNull() ?: 0

    /**
     * Defaults to CONFLICT_REPLACE: a row whose primary key already exists is deleted and the new
     * one inserted, so inserts act as upserts by key. Returns the rowid of the inserted row.
     */
    private fun insertRow(table: String, values: ContentValues, conflict: Int = SQLiteDatabase.CONFLICT_REPLACE): Long =
        db.insert(table, conflict, values)

    /**
     * Runs any write statement with bound arguments and returns the number of rows changed. Every
     * caller passes a DELETE. Parameter indexes start at 1, which is why each index is shifted by
     * one.
     */
    private fun execDelete(sql: String, vararg args: Any?): Int =
        db.compileStatement(sql).use { statement ->
            args.forEachIndexed { index, arg ->
                when (arg) {
                    // An Int is widened to long. Any type without its own case, such as Boolean or
                    // Float, is bound as its toString text: true becomes "true".
                    null -> statement.bindNull(index + 1)
                    is Long -> statement.bindLong(index + 1, arg)
                    is Int -> statement.bindLong(index + 1, arg.toLong())
                    is Double -> statement.bindDouble(index + 1, arg)
                    else -> statement.bindString(index + 1, arg.toString())
                }
            }
            // Returns the rows changed, which several DAO methods pass on to their callers. use
            // closes the statement even if execution throws.
            statement.executeUpdateDelete()
        }

    /**
     * Each Cursor reader finds its column by name and throws IllegalArgumentException if the query
     * did not select that column. SQL NULL comes back as Kotlin null, so each caller chooses its
     * own default.
     */
    private fun Cursor.string(column: String): String? =
        getColumnIndexOrThrow(column).let { if (isNull(it)) null else getString(it) }

    private fun Cursor.long(column: String): Long? =
        getColumnIndexOrThrow(column).let { if (isNull(it)) null else getLong(it) }

    private fun Cursor.int(column: String): Int? =
        getColumnIndexOrThrow(column).let { if (isNull(it)) null else getInt(it) }

    /**
     * Reads REAL columns; only the trip_progress coordinates use it.
     */
    private fun Cursor.double(column: String): Double? =
        getColumnIndexOrThrow(column).let { if (isNull(it)) null else getDouble(it) }

    /** "(?, ?, ?)" for a list bound as separate parameters. */
    private fun placeholders(size: Int): String = List(size) { "?" }.joinToString(", ", "(", ")")

    // --- DAOs ---

    override val firstDao: FavoriteDao by lazy {
        // Favorites are keyed by id, so inserting an existing id replaces its JSON.
        object : FavoriteDao {
            private fun read(c: Cursor) = FavoriteWrapper(c.string("id").orEmpty(), c.string("favoriteJson"))

            /**
             * There is no ORDER BY, so rows come back in whatever order SQLite returns them.
             */
            override suspend fun getAll(): List<FavoriteWrapper> = queryList("SELECT * FROM favorites ") { read(it) }

            override suspend fun getById(id: String): FavoriteWrapper? =
                queryList("SELECT * FROM favorites WHERE id = ?", id) { read(it) }.firstOrNull()

            /**
             * Returns one rowid per item, in input order, from separate insert statements.
             */
            override suspend fun insertAll(item: List<FavoriteWrapper>): List<Long> = item.map {
                insertRow("favorites", ContentValues().apply {
                    put("id", it.id)
                    put("favoriteJson", it.favoriteJson)
                })
            }

            override suspend fun deleteAll() {
                execDelete("DELETE FROM favorites")
            }

            override suspend fun count(): Int = countOf("SELECT COUNT(*) FROM favorites")
        }
    }

    /**
     * Regions go to network_info and countries go to countries. Both tables use AUTOINCREMENT ids
     * and are read back in id order.
     */
    override val secondDao: CountryDao by lazy {
        object : CountryDao {
            override suspend fun insertRegions(countries: List<CountryInfoWrapper>): List<Long> = countries.map {
                insertRow("network_info", ContentValues().apply {
                    // An id of 0 is left out so that SQLite assigns the next id; a non-zero id
                    // replaces the row with that id. Example: items with ids 0, 0 and 7 insert two
                    // new rows and overwrite row 7.
                    if (it.id != 0) put("id", it.id)
                    put("country_info_json_data", it.countryInfoJson)
                })
            }

            override suspend fun getAllRegions(): List<CountryInfoWrapper> =
                queryList("SELECT * FROM network_info ORDER BY id") {
                    CountryInfoWrapper(it.int("id") ?: 0, it.string("country_info_json_data"))
                }

            override suspend fun countRegions(): Int = countOf("SELECT COUNT(*) FROM network_info")

            override suspend fun deleteAllRegions() {
                execDelete("DELETE FROM network_info")
            }

            override suspend fun insertCountries(countries: List<CountryWrapper>): List<Long> = countries.map {
                insertRow("countries", ContentValues().apply {
                    if (it.id != 0) put("id", it.id)
                    put("countryJson", it.countryJson)
                })
            }

            /**
             * The declared type allows null elements, but every row yields a non-null wrapper.
             */
            override suspend fun getAllCountries(): List<CountryWrapper?> =
                queryList("SELECT * FROM countries ORDER BY id") { CountryWrapper(it.int("id") ?: 0, it.string("countryJson")) }

            override suspend fun countCountries(): Int = countOf("SELECT COUNT(*) FROM countries")

            override suspend fun deleteAllCountries() {
                execDelete("DELETE FROM countries")
            }
        }
    }

    /**
     * Tariffs keep insertion order through a position column. Cities are stored as Gson JSON of
     * the whole City object and keyed by its id.
     */
    override val thirdDao: TariffDao by lazy {
        object : TariffDao {
            /**
             * One Gson instance serves both insertCity and getCities, so both use the same default
             * settings.
             */
            private val gson = Gson()

            /**
             * The order is by position only; rows that share a position have no defined order
             * among themselves.
             */
            override suspend fun getAllTariffs(): List<TariffWrapper> =
                queryList("SELECT * FROM tariffs ORDER BY position") { TariffWrapper(it.string("code").orEmpty(), it.string("tariffJson")) }

            override suspend fun insertTariffs(items: List<TariffWrapper>): List<Long> {
                // Rows keep the order they were given in.
                val start = countOf("SELECT COUNT(*) FROM tariffs")
                // Positions start at the row count read before the batch: with 3 rows stored, a
                // batch of 2 gets positions 3 and 4. A code inserted again is replaced and takes
                // the position of its latest insert.
                return items.mapIndexed { index, it ->
                    insertRow("tariffs", ContentValues().apply {
                        put("code", it.code)
                        put("tariffJson", it.tariffJson)
                        put("position", start + index)
                    })
                }
            }

            override suspend fun deleteAllTariffs() {
                execDelete("DELETE FROM tariffs")
            }

            /**
             * REPLACE by id, so saving a city again overwrites its JSON.
             */
            override suspend fun insertCity(item: City): Long = insertRow("cities", ContentValues().apply {
                put("id", item.id)
                put("cityJson", gson.toJson(item))
            })

            /**
             * At most one row matches because id is the primary key, yet a list is returned. Rows
             * whose JSON is NULL or fails to parse are dropped instead of throwing.
             */
            override suspend fun getCities(cityId: Int): List<City> =
                queryList("SELECT * FROM cities WHERE id = ?", cityId) { it.string("cityJson") }
                    .mapNotNull { json -> json?.let { runCatching { gson.fromJson(it, City::class.java) }.getOrNull() } }

            override suspend fun countTariffs(): Int = countOf("SELECT COUNT(*) FROM tariffs")

            override suspend fun countCities(): Int = countOf("SELECT COUNT(*) FROM cities")
        }
    }

    /**
     * Serves six tables: trips, orders, trip_details, joint_trip_details, archive_order_dates and
     * trip_progress. Every write here replaces by primary key.
     */
    override val fourthDao: TripDao by lazy {
        object : TripDao {
            /**
             * Null columns fall back to an empty id or 0 flags. createTimestamp and tripJson stay
             * null.
             */
            private fun readTrip(c: Cursor) = TripWrapper(
                c.string("id").orEmpty(), c.int("baseId") ?: 0, c.int("isActive") ?: 0, c.long("createTimestamp"), c.string("tripJson")
            )

            private fun readOrder(c: Cursor) = OrderEntity(c.string("id").orEmpty(), c.string("orderJson"))

            /**
             * Unlike the other methods this one is not suspend, so it runs entirely on the calling
             * thread. It returns null both when no row exists and when the timestamp is NULL.
             */
            override fun getTimestampByBaseId(baseId: Int): Long? =
                queryList("SELECT timestamp FROM archive_order_dates WHERE baseId = ?", baseId) { it.long("timestamp") }.firstOrNull()

            override suspend fun countByBaseId(baseId: Int): Int = countOf("SELECT COUNT(*) FROM trips WHERE baseId = ?", baseId)

            override suspend fun countById(id: String): Int = countOf("SELECT COUNT(*) FROM trips WHERE id = ?", id)

            /**
             * Pending means isActive = 0; any non-zero value counts as active.
             */
            override suspend fun countPending(): Int = countOf("SELECT COUNT(*) FROM trips WHERE isActive = 0")

            override suspend fun countOrders(): Int = countOf("SELECT COUNT(*) FROM orders")

            override suspend fun countTrips(): Int = countOf("SELECT COUNT(*) FROM trips")

            override suspend fun countTripDetails(): Int = countOf("SELECT COUNT(*) FROM trip_details")

            override suspend fun getTripById(id: String): TripWrapper? =
                queryList("SELECT * FROM trips WHERE id = ?", id) { readTrip(it) }.firstOrNull()

            override suspend fun getAllTrips(): List<TripWrapper> = queryList("SELECT * FROM trips") { readTrip(it) }

            override suspend fun getTripsByBaseId(baseId: Int): List<TripWrapper> =
                queryList("SELECT * FROM trips WHERE baseId = ?", baseId) { readTrip(it) }

            /**
             * Looks up trip_details by orderId, a different table from the one getTripDetails
             * reads.
             */
            override suspend fun getTripDetailsById(id: String): TripDetailsWrapper? =
                queryList("SELECT * FROM trip_details WHERE orderId = ?", id) {
                    TripDetailsWrapper(it.string("orderId").orEmpty(), it.string("tripDetailsJson"))
                }.firstOrNull()

            override suspend fun insertTripDetails(details: TripDetailsWrapper): Long = insertRow("trip_details", ContentValues().apply {
                put("orderId", details.orderId)
                put("tripDetailsJson", details.tripDetailsJson)
            })

            /**
             * Replacing a trip by id rewrites every column, including createTimestamp, which
             * deleteOlderThan filters on.
             */
            override suspend fun insertTrips(trips: List<TripWrapper>): List<Long> = trips.map {
                insertRow("trips", ContentValues().apply {
                    put("id", it.id)
                    put("baseId", it.baseId)
                    put("isActive", it.isActive)
                    put("createTimestamp", it.createTimestamp)
                    put("tripJson", it.tripJson)
                })
            }

            /**
             * Keeps one date per baseId; a new date replaces the old one.
             */
            override suspend fun insertArchiveOrderDate(entity: ArchiveOrderDateWrapper) {
                insertRow("archive_order_dates", ContentValues().apply {
                    put("baseId", entity.baseId)
                    put("timestamp", entity.timestamp)
                })
            }

            /**
             * Upserts into trip_progress keyed by trip_id, so it also creates the row when none
             * exists.
             */
            override suspend fun updateTrip(entity: TripEntity) {
                insertRow("trip_progress", ContentValues().apply {
                    put("trip_id", entity.tripId)
                    put("cycles", entity.cycles)
                    put("latitude", entity.latitude)
                    put("longitude", entity.longitude)
                    put("timestamp", entity.timestamp)
                })
            }

            override suspend fun getOrderById(id: String): OrderEntity? =
                queryList("SELECT * FROM orders WHERE id = ?", id) { readOrder(it) }.firstOrNull()

            override suspend fun getAllOrders(): List<OrderEntity> = queryList("SELECT * FROM orders") { readOrder(it) }

            /**
             * Reads joint_trip_details, the table insertDetails writes, not trip_details.
             */
            override suspend fun getTripDetails(id: String): TripDetailsEntity? =
                queryList("SELECT * FROM joint_trip_details WHERE id = ?", id) {
                    TripDetailsEntity(it.string("id").orEmpty(), it.string("detailsJson"))
                }.firstOrNull()

            override suspend fun deleteAll() {
                execDelete("DELETE FROM trips")
            }

            /**
             * Returns the number of rows deleted, 0 or 1, because id is the primary key.
             */
            override suspend fun deleteTripById(id: String): Int = execDelete("DELETE FROM trips WHERE id = ?", id)

            override suspend fun deleteByBaseId(baseId: Int) {
                execDelete("DELETE FROM trips WHERE baseId = ?", baseId)
            }

            /**
             * The comparison is strict, so a date equal to olderThan is kept. A NULL timestamp
             * never compares as less, so such rows are kept too.
             */
            override suspend fun deleteArchivedOlderThan(olderThan: Long) {
                execDelete("DELETE FROM archive_order_dates WHERE timestamp < ?", olderThan)
            }

            /**
             * Trips whose createTimestamp is NULL are never removed here.
             */
            override suspend fun deleteOlderThan(olderThan: Long) {
                execDelete("DELETE FROM trips WHERE createTimestamp < ?", olderThan)
            }

            override suspend fun insertOrders(trips: List<OrderEntity>): List<Long> = trips.map {
                insertRow("orders", ContentValues().apply {
                    put("id", it.id)
                    put("orderJson", it.orderJson)
                })
            }

            override suspend fun deleteAllOrders() {
                execDelete("DELETE FROM orders")
            }

            override suspend fun deleteOrderById(id: String): Int = execDelete("DELETE FROM orders WHERE id = ?", id)

            override suspend fun insertDetails(details: TripDetailsEntity): Long = insertRow("joint_trip_details", ContentValues().apply {
                put("id", details.id)
                put("detailsJson", details.detailsJson)
            })

            /**
             * Clears both detail tables in two separate statements.
             */
            override suspend fun deleteAllTripDetails() {
                execDelete("DELETE FROM trip_details")
                execDelete("DELETE FROM joint_trip_details")
            }

            override suspend fun deleteAllProgress() {
                execDelete("DELETE FROM trip_progress")
            }

            /**
             * Null columns fall back to 0, except the coordinates, which stay null.
             */
            override suspend fun findTrip(tripId: Long): TripEntity? =
                queryList("SELECT * FROM trip_progress WHERE trip_id = ?", tripId) {
                    TripEntity(
                        it.long("trip_id") ?: 0, it.int("cycles") ?: 0, it.double("latitude"), it.double("longitude"), it.long("timestamp") ?: 0
                    )
                }.firstOrNull()
        }
    }

    /**
     * getHello reads only the row with id 0, so a HelloWrapper saved with another id is stored but
     * never returned.
     */
    override val fifthDao: HelloStore by lazy {
        object : HelloStore {
            override suspend fun getHello(): HelloWrapper? =
                queryList("SELECT * FROM hello WHERE id = 0") { HelloWrapper(it.int("id") ?: 0, it.string("hello_json_data")) }.firstOrNull()

            override suspend fun saveHello(data: HelloWrapper) {
                insertRow("hello", ContentValues().apply {
                    put("id", data.id)
                    put("hello_json_data", data.helloJson)
                })
            }

            override suspend fun clear() {
                execDelete("DELETE FROM hello")
            }
        }
    }

    /**
     * The lookup columns are not a key and an id of 0 always adds a new row, so several rows can
     * match; firstOrNull then takes whichever SQLite returns first.
     */
    override val sixthDao: IdentityStore by lazy {
        object : IdentityStore {
            override suspend fun fetchStatus(idPhone: String, mcc: String, code: String): IdentityStatusWrapper? =
                queryList("SELECT * FROM identity_status WHERE id_phone = ? AND mcc = ? AND code = ?", idPhone, mcc, code) {
                    // NULL is_completed stays null; any non-zero value reads as true.
                    IdentityStatusWrapper(
                        it.int("id") ?: 0, it.string("id_phone"), it.string("mcc"), it.string("code"), it.int("is_completed")?.let { v -> v != 0 }
                    )
                }.firstOrNull()

            override suspend fun saveStatus(data: IdentityStatusWrapper) {
                insertRow("identity_status", ContentValues().apply {
                    if (data.id != 0) put("id", data.id)
                    put("id_phone", data.idPhone)
                    put("mcc", data.mcc)
                    put("code", data.code)
                    // true is stored as 1, false as 0, and null as SQL NULL.
                    put("is_completed", data.isCompleted?.let { if (it) 1 else 0 })
                })
            }

            override suspend fun clear() {
                execDelete("DELETE FROM identity_status")
            }
        }
    }

    /**
     * Rows are keyed by uuid and kind together, so the same uuid can be stored once per kind.
     * Every query filters by kind.
     */
    override val seventhDao: PushMessageDao by lazy {
        object : PushMessageDao {
            /**
             * A NULL kind falls back to PushMessageEntity.PENDING.
             */
            private fun read(c: Cursor) = PushMessageEntity(
                c.string("uuid").orEmpty(), c.int("kind") ?: PushMessageEntity.PENDING, c.string("message_id"), c.string("messageJson")
            )

            override suspend fun getAll(kind: Int): List<PushMessageEntity> =
                queryList("SELECT * FROM push_messages WHERE kind = ?", kind) { read(it) }

            override suspend fun getByUuid(kind: Int, uuid: String): PushMessageEntity? =
                queryList("SELECT * FROM push_messages WHERE kind = ? AND uuid = ? LIMIT 1", kind, uuid) { read(it) }.firstOrNull()

            /**
             * message_id is not unique, so LIMIT 1 returns whichever match SQLite finds first.
             */
            override suspend fun getById(kind: Int, messageId: String): PushMessageEntity? =
                queryList("SELECT * FROM push_messages WHERE kind = ? AND message_id = ? LIMIT 1", kind, messageId) { read(it) }.firstOrNull()

            override suspend fun insertAll(items: List<PushMessageEntity>): List<Long> = items.map {
                insertRow("push_messages", ContentValues().apply {
                    put("uuid", it.uuid)
                    put("kind", it.kind)
                    put("message_id", it.messageId)
                    put("messageJson", it.messageJson)
                })
            }

            /**
             * An empty list returns 0 without a query. Otherwise kind binds first, then each uuid:
             * for two uuids the SQL ends with IN (?, ?) and the arguments are kind, u1, u2.
             */
            override suspend fun deleteByUuids(kind: Int, uuids: List<String>): Int =
                if (uuids.isEmpty()) 0
                else execDelete("DELETE FROM push_messages WHERE kind = ? AND uuid IN ${placeholders(uuids.size)}", kind, *uuids.toTypedArray())

            /**
             * Same binding scheme as deleteByUuids, matching message_id instead.
             */
            override suspend fun deleteByIds(kind: Int, messageIds: List<String>): Int =
                if (messageIds.isEmpty()) 0
                else execDelete("DELETE FROM push_messages WHERE kind = ? AND message_id IN ${placeholders(messageIds.size)}", kind, *messageIds.toTypedArray())

            override suspend fun deleteAll(kind: Int): Int = execDelete("DELETE FROM push_messages WHERE kind = ?", kind)
        }
    }

    override val eighthDao: MenuClickDao by lazy {
        object : MenuClickDao {
            /**
             * Uses IS instead of =, so a null cityId matches rows whose city_id is NULL, where =
             * would match nothing.
             */
            override suspend fun getByCity(cityId: Int?): List<MenuClickEntity> =
                queryList("SELECT * FROM menu_clicks WHERE city_id IS ?", cityId) {
                    MenuClickEntity(it.long("id") ?: 0, it.string("type"), it.long("timestamp"), it.int("city_id"))
                }

            /**
             * Uses CONFLICT_ABORT rather than REPLACE, so inserting an existing non-zero id fails
             * instead of overwriting. An id of 0 lets SQLite assign one.
             */
            override suspend fun insert(item: MenuClickEntity): Long = insertRow("menu_clicks", ContentValues().apply {
                if (item.id != 0L) put("id", item.id)
                put("type", item.type)
                put("timestamp", item.timestamp)
                put("city_id", item.cityId)
            }, SQLiteDatabase.CONFLICT_ABORT)

            override suspend fun deleteAll(): Int = execDelete("DELETE FROM menu_clicks")
        }
    }

    override val ninthDao: KeyValueDao by lazy {
        object : KeyValueDao {
            /**
             * key is quoted with backticks because KEY is an SQL keyword.
             */
            override suspend fun get(key: String): KeyValueEntity? =
                queryList("SELECT * FROM key_values WHERE `key` = ? LIMIT 1", key) { KeyValueEntity(it.string("key").orEmpty(), it.string("value")) }.firstOrNull()

            /**
             * put overwrites an existing key through REPLACE.
             */
            override suspend fun put(item: KeyValueEntity): Long = insertRow("key_values", ContentValues().apply {
                put("key", item.key)
                put("value", item.value)
            })

            override suspend fun delete(key: String): Int = execDelete("DELETE FROM key_values WHERE `key` = ?", key)

            /**
             * Compares the first length(prefix) characters literally, so no LIKE wildcards apply:
             * "a_" matches "a_1" but not "ab1". The prefix is bound twice because the SQL has two
             * placeholders.
             */
            override suspend fun deleteByPrefix(prefix: String): Int = execDelete("DELETE FROM key_values WHERE substr(`key`, 1, length(?)) = ?", prefix, prefix)
        }
    }

    private companion object {
        /**
         * Any change to this number makes onUpgrade drop and recreate every table.
         */
        const val VERSION = 1

        /**
         * Must name every table in SCHEMA, because this list drives the drop on upgrade,
         * clearAllTables and invalidation tracking.
         */
        val TABLES = arrayOf(
            "favorites", "countries", "network_info", "tariffs", "cities", "trips", "trip_details",
            "archive_order_dates", "orders", "joint_trip_details", "trip_progress", "hello", "identity_status",
            "push_messages", "menu_clicks", "key_values"
        )

        /**
         * Run in list order by onCreate. No table declares a foreign key, so the order does not
         * constrain creation.
         */
        val SCHEMA = listOf(
            "CREATE TABLE IF NOT EXISTS `favorites` (`id` TEXT NOT NULL, `favoriteJson` TEXT, PRIMARY KEY(`id`))",
            "CREATE TABLE IF NOT EXISTS `countries` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `countryJson` TEXT)",
            "CREATE TABLE IF NOT EXISTS `network_info` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `country_info_json_data` TEXT)",
            "CREATE TABLE IF NOT EXISTS `tariffs` (`code` TEXT NOT NULL, `tariffJson` TEXT, `position` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`code`))",
            "CREATE TABLE IF NOT EXISTS `cities` (`id` INTEGER NOT NULL, `cityJson` TEXT, PRIMARY KEY(`id`))",
            "CREATE TABLE IF NOT EXISTS `trips` (`id` TEXT NOT NULL, `baseId` INTEGER NOT NULL, `isActive` INTEGER NOT NULL, `createTimestamp` INTEGER, `tripJson` TEXT, PRIMARY KEY(`id`))",
            "CREATE TABLE IF NOT EXISTS `trip_details` (`orderId` TEXT NOT NULL, `tripDetailsJson` TEXT, PRIMARY KEY(`orderId`))",
            "CREATE TABLE IF NOT EXISTS `archive_order_dates` (`baseId` INTEGER NOT NULL, `timestamp` INTEGER, PRIMARY KEY(`baseId`))",
            "CREATE TABLE IF NOT EXISTS `orders` (`id` TEXT NOT NULL, `orderJson` TEXT, PRIMARY KEY(`id`))",
            "CREATE TABLE IF NOT EXISTS `joint_trip_details` (`id` TEXT NOT NULL, `detailsJson` TEXT, PRIMARY KEY(`id`))",
            "CREATE TABLE IF NOT EXISTS `trip_progress` (`trip_id` INTEGER NOT NULL, `cycles` INTEGER NOT NULL, `latitude` REAL, `longitude` REAL, `timestamp` INTEGER NOT NULL, PRIMARY KEY(`trip_id`))",
            "CREATE TABLE IF NOT EXISTS `hello` (`id` INTEGER NOT NULL, `hello_json_data` TEXT, PRIMARY KEY(`id`))",
            "CREATE TABLE IF NOT EXISTS `identity_status` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `id_phone` TEXT, `mcc` TEXT, `code` TEXT, `is_completed` INTEGER)",
            "CREATE TABLE IF NOT EXISTS `push_messages` (`uuid` TEXT NOT NULL, `kind` INTEGER NOT NULL, `message_id` TEXT, `messageJson` TEXT, PRIMARY KEY(`uuid`, `kind`))",
            "CREATE TABLE IF NOT EXISTS `menu_clicks` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` TEXT, `timestamp` INTEGER, `city_id` INTEGER)",
            "CREATE TABLE IF NOT EXISTS `key_values` (`key` TEXT NOT NULL, `value` TEXT, PRIMARY KEY(`key`))"
        )
    }
}
