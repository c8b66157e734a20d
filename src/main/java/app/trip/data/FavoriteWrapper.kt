/*
 * Stores Template objects in the favorites table as Gson JSON, keyed by the template's own id
 * turned into text. wrapAll builds rows for FavoriteDao.insertAll, and unwrapAll turns DAO results
 * back into templates.
 */
package app.trip.data

import app.model.Template
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "favorites")
data class FavoriteWrapper(
    @PrimaryKey
    val id: String = 0.toString(),

    @ColumnInfo(name = "favoriteJson")
    val favoriteJson: String? = null
) {

    companion object FavoriteCompanion {

        fun wrapAll(favorites: List<Template>?): MutableList<FavoriteWrapper> = runCatching {
            var items = mutableListOf<FavoriteWrapper>()
            // Two templates with the same id produce the same key. For example, two templates
            // without an id both become "0", and with insertAll's REPLACE only the later one
            // survives.
            favorites?.forEach { template ->
                items.add(
                    FavoriteWrapper(
                        // a missing template id is stored as "0"
                        id = (template.id ?: 0L).toString(),
                        favoriteJson = Gson().toJson(template)
                    )
                )
            }

            // This returns from wrapAll directly. The getOrElse branch runs only if serialization
            // throws; it then prints the trace and discards even the rows already built.
            return items
        }.getOrElse {
            it.printStackTrace()

            return mutableListOf()
        }

        fun unwrap(
            wrapper: FavoriteWrapper?,
            gson: Gson? = null
        ): Template? {
            val json = wrapper?.favoriteJson

            if (json.isNullOrEmpty()) return null

            return runCatching {
                (gson ?: Gson()).fromJson<Template>(
                    json,
                    object : TypeToken<Template>() {}.getType()
                )
            }.getOrNull()
        }


        /**
         * Null list entries are allowed. unwrap turns them into null, so they are dropped along
         * with unreadable rows.
         */
        fun unwrapAll(wrapper: List<FavoriteWrapper?>?, gson: Gson? = null): List<Template> {
            if (wrapper.isNullOrEmpty()) {
                return mutableListOf()
            }

            return runCatching {
                wrapper.mapNotNull { unwrap(it, gson ?: Gson()) }
            }.getOrDefault(mutableListOf())
        }

    }

}
