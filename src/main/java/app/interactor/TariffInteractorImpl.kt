/*
 * Asks the server for cars near a location, once per tariff, merges the answers, and turns each
 * car into a DriverPosition.
 */
package app.interactor

import android.location.Location
import app.model.DriverPosition
import com.priravik.priravik.api.PriravikApi
import javax.inject.Inject

/** The free cars near a location, for the given tariffs (any tariff when none is given). */
class TariffInteractorImpl @Inject constructor(private val serverApi: PriravikApi) : TariffInteractor {

    override suspend fun getDriverPositions(location: Location, tariffIds: IntArray?): List<DriverPosition?>? {
        // A null or empty array becomes one request with a null tariff; e.g. [3, 5] makes two
        // requests.
        val ids: List<Int?> = tariffIds?.takeIf { it.isNotEmpty() }?.toList() ?: listOf(null)
        // A car returned for several tariffs is kept once, at its first occurrence; a missing
        // latitude, longitude or bearing becomes 0.0.
        return ids.flatMap { serverApi.getNearbyCars(location, it) }
            .distinctBy { it.id }
            .map { car ->
                DriverPosition(
                    id = car.id,
                    latitude = car.lat ?: 0.0,
                    longitude = car.lon ?: 0.0,
                    bearing = car.bearing?.toDouble() ?: 0.0
                )
            }
    }
}
