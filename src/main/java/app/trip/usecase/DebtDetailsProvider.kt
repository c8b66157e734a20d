/*
 * Each invoke calls the source again; no result is kept.
 */
package app.trip.usecase

import app.domain.CityItem

class DebtDetailsProvider(
    private val source: suspend () -> List<CityItem>
) {
    suspend operator fun invoke(): List<CityItem> = source()
}
