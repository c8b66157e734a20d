package app.trip

import app.interactor.TripFinder
import app.model.CancelReasonsResponse
import app.model.KeyValue
import com.priravik.priravik.api.PriravikApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The reasons the server offers for cancelling a trip, for the cancel-reasons sheet; null when the call fails. */
class CancelReasonsFinder(private val serverApi: PriravikApi) : TripFinder {
    override suspend fun find(tripId: Long?): CancelReasonsResponse? = withContext(Dispatchers.IO) {
        runCatching {
            CancelReasonsResponse(types = serverApi.getCancelReasons().map { KeyValue(it.id.toString(), it.text) })
                .apply { success = true }
        }.getOrNull()
    }
}
