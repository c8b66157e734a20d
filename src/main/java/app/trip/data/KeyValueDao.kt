/*
 * Room access to single values in key_values, looked up by key.
 */
package app.trip.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface KeyValueDao {
    /**
     * The key is the primary key, so at most one row matches.
     */
    @Query("SELECT * FROM key_values WHERE `key` = :key LIMIT 1")
    suspend fun get(key: String): KeyValueEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(item: KeyValueEntity): Long

    @Query("DELETE FROM key_values WHERE `key` = :key")
    suspend fun delete(key: String): Int

    /**
     * LIKE treats any % or _ inside prefix as wildcards too.
     */
    @Query("DELETE FROM key_values WHERE `key` LIKE :prefix || '%'")
    suspend fun deleteByPrefix(prefix: String): Int
}
