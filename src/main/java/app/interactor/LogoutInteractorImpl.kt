/*
 * Logs out on the IO dispatcher. It first tells the server, then clears the trips, the trip cache,
 * the user and the session on the device.
 */
package app.interactor

import com.priravik.priravik.api.PriravikApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LogoutInteractorImpl(
    private val serverApi: PriravikApi,
    private val authInteractor: SessionRepository,
    private val tripsInteractor: TripRepository
) : LogoutInteractor {

    override suspend fun logout() = withContext(Dispatchers.IO) {
        // The device forgets the user even when the server cannot be reached.
        runCatching { serverApi.logout() }
        // Local cleanup runs in this order: trips and their cache first, then the user (forgotten,
        // with the countries list kept), then the session.
        tripsInteractor.clearTrips()
        tripsInteractor.clearCache()
        authInteractor.logout(forgotUser = true, clearCountries = false)
        authInteractor.clearSession()
    }
}
