/*
 * Each invoke calls the source again; no result is kept.
 */
package app.trip.usecase

import app.model.CityInfo

class DebtInfoProvider(
    private val source: suspend () -> CityInfo?
) {
    suspend operator fun invoke(): CityInfo? = source()
}
