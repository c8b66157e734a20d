/*
 * A suspend query for driver positions, given a Location and optional tariff ids.
 */
package app.interactor

import android.location.Location
import app.model.DriverPosition

interface TariffInteractor {
    suspend fun getDriverPositions(location: Location, tariffIds: IntArray?): List<DriverPosition?>?
}
