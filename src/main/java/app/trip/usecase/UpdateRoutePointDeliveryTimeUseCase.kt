package app.trip.usecase

import app.model.RoutePoint
import app.address.Address
import app.remoteconfig.GetBooleanFromRemoteConfigUseCase
import app.repository.AuthDataRepository
import com.priravik.priravik.api.PriravikApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Mutates the given RoutePoint in place instead of returning a new one.
 */
class UpdateRoutePointDeliveryTimeUseCase(
        private val authDataRepository: AuthDataRepository,
        private val api: PriravikApi,
        private val getBooleanFromRemoteConfigUseCase: GetBooleanFromRemoteConfigUseCase) :
        suspend (RoutePoint?, Long?) -> Boolean {

    /**
     * Updates the [deliveryTime] of [routePoint]
     *
     * @param routePoint the route point for which the call will be made
     *
     * @return true if the [deliveryTime] of the route point has been updated, false otherwise
     */
    override suspend fun invoke(routePoint: RoutePoint?, tripExternalId: Long?): Boolean {
        // Both the remote config check and the API call run on the IO dispatcher.
        return withContext(Dispatchers.IO) {

            // if the remote setting limits delivery times to authorized users and the user is not logged in, return false
            if (getBooleanFromRemoteConfigUseCase("deliveryTimeForAuthorized", false) && !authDataRepository.isLoggedIn()) {
                return@withContext false
            }

            // False means the point was not touched: the config gate applied, the point was null,
            // or it already has a visit time.
            val point = routePoint ?: return@withContext false

            // a point that already has a visit time is not updated
            if (point.visitTime != null) {
                return@withContext false
            }

            // the delivery time the server gives for the point
            val pointResponse = api.getDeliveryAdditionalsSearchForTariffCategory(authDataRepository.getAccount().location?.placeId, tripExternalId, Address.from(point))

            // set the new delivery time to the point and return true
            point.deliveryTime = pointResponse?.time ?: 0
            // A null response or time still counts as updated, with deliveryTime set to 0.
            return@withContext true
        }
    }
}
