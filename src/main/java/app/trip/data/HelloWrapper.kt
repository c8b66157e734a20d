/*
 * Holds a single LoginResponse in the hello Room table as Gson JSON. wrap always produces the row
 * with id 0, and unwrap reads that JSON back, with null for anything missing or unparsable.
 */
package app.trip.data

import app.login.LoginResponse
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "hello")
data class HelloWrapper(
    @PrimaryKey(autoGenerate = false)
    val id: Int = 0,

    @ColumnInfo(name = "hello_json_data")
    val helloJson: String? = null
){
    companion object HelloCompanion {
        // --- Single ---

        fun wrap(
            hello: LoginResponse?
        ): HelloWrapper = runCatching {
            // The id is fixed at 0 and not generated, so every wrapped response targets the same
            // row, and saving again overwrites it.
            HelloWrapper(
                0,
                hello?.let { Gson().toJson(hello) }
            )
        }.getOrElse {
            HelloWrapper(0, null)
        }

        fun unwrap(
            wrapper: HelloWrapper?
        ): LoginResponse? {
            return runCatching {
                val json = wrapper?.helloJson
                // The non-local return gives null for an empty row without going through the
                // parse.
                if (json.isNullOrEmpty()) return null
                val type = object : TypeToken<LoginResponse>() {}.getType()
                Gson().fromJson<LoginResponse>(json, type)
            }.getOrNull()
        }

    }
}
