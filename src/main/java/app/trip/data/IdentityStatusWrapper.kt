/*
 * Room row for the identity_status table, holding a phone id, mcc, code and a completion flag, all
 * nullable. wrap builds a row with id 0, so Room assigns a new key on insert instead of
 * overwriting an existing one.
 */
package app.trip.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "identity_status")
data class IdentityStatusWrapper(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,

    @ColumnInfo(name = "id_phone")
    val idPhone: String? = null,

    @ColumnInfo(name = "mcc")
    val mcc: String? = null,

    @ColumnInfo(name = "code")
    val code: String? = null,

    @ColumnInfo(name = "is_completed")
    val isCompleted: Boolean? = null
){
    companion object IdentityStatusCompanion {
        // --- Single ---

        fun wrap(
            idPhone: String?,
            mcc: String?,
            code: String?,
            isCompleted: Boolean?,
        ): IdentityStatusWrapper = runCatching {
            // Id 0 with autoGenerate means each insert of a wrapped value gets its own new key.
            IdentityStatusWrapper(
                0,
                idPhone,
                mcc,
                code,
                isCompleted
            )
        }.getOrElse {
            // The fallback is a row with every field null and id 0.
            IdentityStatusWrapper()
        }

    }
}
