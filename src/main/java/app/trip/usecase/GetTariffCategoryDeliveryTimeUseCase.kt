package app.trip.usecase

import app.model.DeliveryTimeEntry
import app.model.RoutePoint
import app.model.TariffCategory
import app.address.Address
import app.remoteconfig.GetBooleanFromRemoteConfigUseCase
import app.repository.AuthDataRepository
import com.priravik.priravik.api.PriravikApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Use case to load the delivery times of the tariffs in a [TariffCategory].
 */
class GetTariffCategoryDeliveryTimeUseCase(
        private val authDataRepository: AuthDataRepository,
        private val api: PriravikApi,
        private val getBooleanFromRemoteConfigUseCase: GetBooleanFromRemoteConfigUseCase) :
        suspend (TariffCategory?, RoutePoint?) -> List<DeliveryTimeEntry> {

    /**
     * Requests the delivery times for the tariffs of [category] at [routePoint].
     *
     * @param category the tariff category to get the tariffs from
     * @param routePoint the route point for which the call will be made
     *
     * @return a list of [DeliveryTimeEntry], empty if nothing could be requested
     */
    override suspend fun invoke(category: TariffCategory?, routePoint: RoutePoint?): List<DeliveryTimeEntry> {
        // Both the remote config check and the API call run on the IO dispatcher, so callers need
        // not switch threads first.
        return withContext(Dispatchers.IO) {

            // if the remote setting limits delivery times to authorized users and the user is not logged in, return
            if (getBooleanFromRemoteConfigUseCase("deliveryTimeForAuthorized", false) && !authDataRepository.isLoggedIn()) {
                // The authorization gate is checked before the null checks, so a blocked user gets
                // an empty list even with valid arguments.
                return@withContext emptyList<DeliveryTimeEntry>()
            }

            // A null category or point never reaches the API and yields an empty list.
            if (category == null || routePoint == null) {
                return@withContext emptyList<DeliveryTimeEntry>()
            }

            // the delivery times the server gives for the category at the point
            return@withContext api.getDeliveryTimes(authDataRepository.getAccount().location?.placeId, category.tariffs?.map { tariff -> tariff.getClassId() }, Address.from(routePoint))
        }
    }
}
