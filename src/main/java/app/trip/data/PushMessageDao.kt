/*
 * Room access to stored push messages. Every query is scoped by kind, so pending and notification
 * copies of one message stay apart.
 */
package app.trip.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PushMessageDao {
    @Query("SELECT * FROM push_messages WHERE kind = :kind")
    suspend fun getAll(kind: Int): List<PushMessageEntity>

    /**
     * uuid and kind together form the primary key, so at most one row matches.
     */
    @Query("SELECT * FROM push_messages WHERE kind = :kind AND uuid = :uuid LIMIT 1")
    suspend fun getByUuid(kind: Int, uuid: String): PushMessageEntity?

    @Query("SELECT * FROM push_messages WHERE kind = :kind AND message_id = :messageId LIMIT 1")
    suspend fun getById(kind: Int, messageId: String): PushMessageEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(items: List<PushMessageEntity>): List<Long>

    @Query("DELETE FROM push_messages WHERE kind = :kind AND uuid IN (:uuids)")
    suspend fun deleteByUuids(kind: Int, uuids: List<String>): Int

    /**
     * message_id is not part of the key, so every row of that kind sharing the id is deleted.
     */
    @Query("DELETE FROM push_messages WHERE kind = :kind AND message_id IN (:messageIds)")
    suspend fun deleteByIds(kind: Int, messageIds: List<String>): Int

    /**
     * Clears only the given kind; the other kind's rows stay.
     */
    @Query("DELETE FROM push_messages WHERE kind = :kind")
    suspend fun deleteAll(kind: Int): Int
}
