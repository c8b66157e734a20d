/*
 * Turns the two country models into one item type the picker can list and filter. The name comes
 * from the model or, failing that, from the code through the device locale.
 */
package adapters

import app.model.Country2
import app.model.CountryInfo
import java.util.Locale

/** The countries offered by the picker, as list items, and their search. */
object CountryResults {

    class Item(
        val name: String,
        val code: String?,
        val phonePrefix: String?,
        val country: Country2? = null,
        val countryInfo: CountryInfo? = null,
    ) {
        companion object {
            fun fromCountries(countries: List<Country2>): List<Item> = countries.map {
                Item(it.name ?: displayName(it.code), it.code, it.phonePrefix, country = it)
            }

            fun fromCountryInfos(countries: List<CountryInfo>): List<Item> = countries.map {
                // Takes the prefix of the first phone format whose prefix is non-empty; if there
                // is none, the prefix is null.
                Item(displayName(it.code), it.code, it.phoneFormats?.firstOrNull { f -> !f.prefix.isNullOrEmpty() }?.prefix, countryInfo = it)
            }

            /**
             * An empty display name falls back to the code itself; a null code gives "".
             */
            private fun displayName(code: String?): String =
                code?.let { Locale("", it).getDisplayCountry(Locale.getDefault()).ifEmpty { it } }.orEmpty()
        }
    }

    /** Items whose name starts with or contains the query, the first kind first; all for "". */
    fun filter(items: List<Item>, query: String): List<Item> {
        // A leading "+" is dropped, so "+25" matches prefixes "254" and "255". sortedBy is stable,
        // so each group keeps its given order.
        val needle = query.trim().removePrefix("+")
        if (needle.isEmpty()) return items
        return items.filter { it.name.contains(needle, ignoreCase = true) || it.phonePrefix?.startsWith(needle) == true }
            .sortedBy { !it.name.startsWith(needle, ignoreCase = true) }
    }
}
