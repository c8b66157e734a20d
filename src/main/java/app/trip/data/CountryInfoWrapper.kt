/*
 * Keeps CountryInfo objects in the network_info Room table as one Gson JSON string per row, and
 * turns such rows back into objects. wrap serializes one object under a caller-chosen id, while
 * wrapAll numbers rows by list position and shares one Gson. unwrap parses one row, and unwrapAll
 * applies it to each row. Null inputs and Gson failures become null or an empty list instead of
 * exceptions.
 */
package app.trip.data

import app.model.CountryInfo
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "network_info")
data class CountryInfoWrapper(
    @PrimaryKey(autoGenerate = true)
    var id: Int = 0,

    @ColumnInfo(name = "country_info_json_data")
    val countryInfoJson: String? = null
) {
    companion object CountryInfoCompanion {
        // --- Single ---

        fun wrap(
            key: Int,
            countryInfo: CountryInfo?,
            gson: Gson? = null
        ): CountryInfoWrapper? {
            return runCatching {
                // This return leaves wrap itself because runCatching is inline, so a null object
                // yields no row at all.
                if (countryInfo == null) return null

                CountryInfoWrapper(
                    id = key,
                    countryInfoJson = (gson ?: Gson()).toJson(countryInfo)
                )
            }.getOrNull()
        }

        fun unwrap(
            wrapper: CountryInfoWrapper?,
            gson: Gson? = null
        ): CountryInfo? {

            val json = wrapper?.countryInfoJson
            // A null wrapper, a null column and an empty string all end here before any parsing.
            if (json.isNullOrEmpty()) return null

            // Malformed JSON or a shape that does not fit CountryInfo is swallowed and yields
            // null.
            return runCatching {
                (gson ?: Gson()).fromJson<CountryInfo>(
                    json,
                    object : TypeToken<CountryInfo>() {}.getType()
                )
            }.getOrNull()
        }

        // --- Lists ---

        fun wrapAll(countriesInfo: List<CountryInfo>?): List<CountryInfoWrapper> {
            return runCatching {
                val gson = Gson()
                // Keys are list positions, and a null entry still uses up its index: [a, null, b]
                // is stored under ids 1 and 3. One Gson instance serves every item.
                countriesInfo?.mapIndexedNotNull { index, countryInfo ->
                    wrap(index + 1, countryInfo, gson)
                } ?: mutableListOf()
            }.getOrDefault(mutableListOf())
        }

        fun unwrapAll(wrapper: List<CountryInfoWrapper>?, gson: Gson? = null): List<CountryInfo> {
            if (wrapper.isNullOrEmpty()) return mutableListOf()

            return runCatching {
                // Without a gson argument, a new Gson is built for each row. Rows that fail to
                // parse are dropped, so the result can be shorter than the input.
                wrapper.mapNotNull { unwrap(it, gson ?: Gson()) }
            }.getOrDefault(mutableListOf())
        }
    }
}
