package services

import app.order.PendingDialogData
import com.priravik.priravik.api.PriravikApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import timber.log.Timber
import javax.inject.Inject

/**
 * Tells the server which of the trip's services the client chose: the dialog's code goes as a
 * trip event; the trip screen then shows the service in the trip's next update.
 */
class ServiceDialogHandlerImpl @Inject constructor(
    private val serverApi: PriravikApi,
    private val scope: CoroutineScope
) : ServiceDialogHandler {

    override fun openService(dialog: PendingDialogData, tripId: Long, serviceId: Int?) {
        val code = dialog.code?.takeIf { it.isNotBlank() } ?: return
        scope.launch {
            runCatching { serverApi.sendTripEvent(tripId, code) }.onFailure { Timber.w(it, "service %s of trip %d", code, tripId) }
        }
    }
}
