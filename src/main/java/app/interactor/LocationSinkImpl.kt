package app.interactor

import android.location.Location
import app.model.City
import app.model.RoutePoint
import javax.inject.Inject

/**
 * Finds the city of the client's location or of the chosen pickup point and, when it is not the
 * session's city, asks the session to suggest the change (its listeners offer it to the client).
 */
class LocationSinkImpl @Inject constructor(
    private val cityInteractor: CityInteractor,
    private val sessionRepository: SessionRepository
) : LocationSink {

    override suspend fun onLocationChanged(location: Location) {
        suggestCity(findCity(null, location.latitude, location.longitude), fromPoint = false)
    }

    override suspend fun onPointSelected(point: RoutePoint?) {
        if (point == null || (point.placeId == null && (point.latitude == null || point.longitude == null))) return
        suggestCity(findCity(point.placeId, point.latitude, point.longitude), fromPoint = true)
    }

    private suspend fun findCity(placeId: Int?, latitude: Double?, longitude: Double?): City? =
        runCatching { cityInteractor.getCity(placeId, latitude, longitude) }.getOrNull()

    private suspend fun suggestCity(city: City?, fromPoint: Boolean) {
        if (city == null || city.id == -1) return
        if (sessionRepository.getAccount().location?.id == city.id) return
        sessionRepository.suggestChangeCity(city, fromPoint)
    }
}
