/*
 * Declares suspending bulk insert, read-all, count and delete-all operations for regions and
 * countries, each stored as wrapper objects.
 */
package app.trip.data

interface CountryDao {

    suspend fun insertRegions(countries: List<CountryInfoWrapper>): List<Long>

    suspend fun getAllRegions(): List<CountryInfoWrapper>

    suspend fun countRegions(): Int
    suspend fun deleteAllRegions()

    suspend fun insertCountries(countries: List<CountryWrapper>): List<Long>

    /**
     * Unlike region reads, this list may contain null elements.
     */
    suspend fun getAllCountries(): List<CountryWrapper?>

    suspend fun countCountries(): Int
    suspend fun deleteAllCountries()
}
