/*
 * Contract for a nullable CityInfo debt summary and a list of CityItem debt details.
 */
package app.repository

import app.domain.CityItem
import app.model.CityInfo

interface CityRepository {
    suspend fun getDebtInfo(): CityInfo?
    suspend fun getDebtDetails(): List<CityItem>
}
