package services

import app.order.PendingDialogData

/**
 * Opens what a trip's service dialog offers (the trip screen's service buttons other than
 * "I am out"), for trip [tripId] and its first ordered service [serviceId].
 */
interface ServiceDialogHandler {
    fun openService(dialog: PendingDialogData, tripId: Long, serviceId: Int?)
}
