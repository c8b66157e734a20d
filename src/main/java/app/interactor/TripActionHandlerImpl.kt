package app.interactor

import app.model.ObjectWithType
import com.priravik.priravik.api.PriravikApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TripActionHandlerImpl(
    private val serverApi: PriravikApi
) : TripActionHandler {

    // Trips come from the server complete; no local fields are laid over them.
    override suspend fun refreshTrip(trip: ObjectWithType): ObjectWithType = trip

    override suspend fun handleAction(action: TripAction): Boolean = withContext(Dispatchers.IO) {
        when (action) {
            // "I am out": the driver is told in the trip chat.
            is TripAction.IamOutAction ->
                runCatching { serverApi.sendTripMessage(action.tripId, action.textToChat).success }.getOrDefault(false)
        }
    }
}
