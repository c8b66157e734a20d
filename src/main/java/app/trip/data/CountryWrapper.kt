/*
 * Stores Country2 objects in the countries Room table as Gson JSON text, one row each, and reads
 * them back. The single-item wrap and unwrap do the conversion. The list versions number rows by
 * position and skip anything unusable. Errors never escape: they turn into null results or empty
 * lists.
 */
package app.trip.data

import app.model.Country2
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "countries")
data class CountryWrapper(
    @PrimaryKey(autoGenerate = true)
    var id: Int = 0,

    @ColumnInfo(name = "countryJson")
    val countryJson: String? = null
) {
    companion object CountryCompanion {
        // --- Single ---

        fun wrap(
            key: Int,
            country: Country2?,
            gson: Gson? = null
        ): CountryWrapper? {
            return runCatching {
                if (country == null) return null
                // A country without a code is not stored, and the non-local return makes wrap
                // return null.
                if (country.code == null) return null

                CountryWrapper(
                    id = key,
                    countryJson = (gson ?: Gson()).toJson(country)
                )
            }.getOrNull()
        }

        fun unwrap(
            wrapper: CountryWrapper?,
            gson: Gson? = null
        ): Country2? {
            val json = wrapper?.countryJson
            // Empty or missing JSON is treated like an absent row, not as a parse error.
            if (json.isNullOrEmpty()) return null

            // Parse failures give null, which unwrapAll then drops.
            return runCatching {
                (gson ?: Gson()).fromJson<Country2>(
                    json,
                    object : TypeToken<Country2>() {}.getType()
                )
            }.getOrNull()
        }

        // --- Lists ---

        fun wrapAll(countries: List<Country2>?): List<CountryWrapper> {
            return runCatching {
                val gson = Gson()

                // The id is the position in the input list, from 1 (0 would make the database pick one).
                // A null or code-less entry still consumes its index.
                countries?.mapIndexedNotNull { index, country ->
                    wrap(index + 1, country, gson)
                } ?: mutableListOf()

            }.getOrDefault(mutableListOf())
        }

        fun unwrapAll(wrapper: List<CountryWrapper>?, gson: Gson? = null): List<Country2> {
            if (wrapper.isNullOrEmpty()){
                return mutableListOf()
            }

            return runCatching {
                // Each row is parsed on its own, so one bad row loses only that country. A fresh
                // Gson is made per row unless one is passed in.
                wrapper.mapNotNull { unwrap(it, gson ?: Gson()) }
            }.getOrDefault(mutableListOf())
        }

    }
}
