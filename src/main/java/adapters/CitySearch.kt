package adapters

import app.model.City
import app.model.Country2

/** Cities of the given countries whose name contains the query (any case); all of them for "". */
object CitySearch {

    data class Result(
        val city: City,
        val name: String,
        val region: String,
        /** The part of the name that matched the query. */
        val highlightedText: String,
    )

    interface ResultFactory {
        fun create(country: Country2, city: City, highlightedText: String): Result
    }

    fun search(countries: List<Country2>, query: String, factory: ResultFactory): List<Result> {
        val needle = query.trim()
        return countries.flatMap { country ->
            country.cities.orEmpty().mapNotNull { city ->
                if (needle.isEmpty()) return@mapNotNull factory.create(country, city, "")
                val index = city.name.indexOf(needle, ignoreCase = true)
                if (index < 0) null else factory.create(country, city, city.name.substring(index, index + needle.length))
            }
        }.sortedWith(compareBy({ !it.name.startsWith(needle, ignoreCase = true) }, { it.name }))
    }
}
