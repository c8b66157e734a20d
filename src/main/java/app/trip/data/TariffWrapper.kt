package app.trip.data

import app.model.TariffCategory
import com.google.gson.Gson
import java.lang.reflect.Type
import com.google.gson.reflect.TypeToken

/**
 * Each row keeps the tariff code alongside the whole TariffCategory serialized by Gson, so the
 * category is restored from tariffJson alone.
 */
data class TariffWrapper(
    var code: String = "",
    val tariffJson: String? = null
) {
    companion object {
        /**
         * Converts a TariffCategory object into a TariffWrapper object.
         * @param tariffCategory The TariffCategory object to convert.
         * @param gson Optional Gson instance. If null, a new one is created.
         * @return A TariffWrapper object or null if conversion fails or input is invalid.
         */
        fun fromTariffCategory(tariffCategory: TariffCategory?, gson: Gson?): TariffWrapper? =
            runCatching {
                tariffCategory?.let {
                    // A null or empty code makes the result null, so fromTariffCategories drops
                    // that category; the JSON is built only once a code is present.
                    tariffCategory.code?.takeIf { it.isNotEmpty() }?.let { code ->
                        TariffWrapper(
                            code = code,
                            tariffJson = (gson ?: Gson()).toJson(tariffCategory)
                        )
                    }
                }
            }.getOrElse { null }

        /**
         * Converts a list of TariffCategory objects into a list of TariffWrapper objects.
         * @param tariffCategoryList The list of TariffCategory objects to convert.
         * @return A list of TariffWrapper objects, or an empty list if the input is null or an error occurs.
         */
        fun fromTariffCategories(tariffCategoryList: List<TariffCategory>?): List<TariffWrapper> {
            return runCatching {
                // One Gson instance is reused for every item in the list.
                val gson = Gson()
                tariffCategoryList?.mapNotNull { fromTariffCategory(it, gson) } ?: emptyList()
            }.getOrElse {
                emptyList()
            }
        }

        /**
         * Converts a TariffWrapper object back into a TariffCategory object.
         * @param wrapper The TariffWrapper object to convert.
         * @param gson Optional Gson instance. If null, a new one is created.
         * @return A TariffCategory object or null if conversion fails or input is invalid.
         */
        fun toTariffCategory(wrapper: TariffWrapper?, gson: Gson?): TariffCategory? {
            return wrapper?.tariffJson?.let {
                // Empty JSON gives null without parsing; a parse exception also gives null.
                if (it.isNotEmpty()) {
                    runCatching {
                        val gson1 = gson ?: Gson()
                        val type: Type = object : TypeToken<TariffCategory>() {}.type
                        gson1.fromJson<TariffCategory>(it, type)
                    }.getOrNull()
                } else {
                    null
                }
            }
        }

        /**
         * Converts a list of TariffWrapper objects back into a list of TariffCategory objects.
         * @param wrapper The list of TariffWrapper objects to convert.
         * @param gson Optional Gson instance. If null, a new one is created.
         * @return A list of TariffCategory objects, or an empty list if an error occurs.
         */
        fun toTariffCategories(wrapper: List<TariffWrapper>?, gson: Gson?): List<TariffCategory> {
            // A null or empty list gives an empty list. Entries that fail to parse are dropped,
            // and when gson is null a new Gson is created for each element.
            return wrapper?.takeIf { it.isNotEmpty() }?.let {
                runCatching {
                    it.mapNotNull { toTariffCategory(it, gson ?: Gson()) }
                }.getOrElse {
                    emptyList()
                }
            } ?: emptyList()
        }
    }
}
