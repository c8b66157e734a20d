package app.trip.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A push message kept as JSON. [kind] tells a message still waiting to be shown ([PENDING]) from
 * one in the notifications list ([NOTIFICATION]).
 */
@Entity(tableName = "push_messages", primaryKeys = ["uuid", "kind"])
data class PushMessageEntity(
    @ColumnInfo(name = "uuid")
    val uuid: String = "",
    @ColumnInfo(name = "kind")
    val kind: Int = PENDING,
    @ColumnInfo(name = "message_id")
    val messageId: String? = null,
    @ColumnInfo(name = "messageJson")
    val messageJson: String? = null
) {
    companion object {
        const val PENDING = 0
        const val NOTIFICATION = 1
    }
}
