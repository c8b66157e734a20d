package app.trip.usecase

import app.interactor.TripsInteractor
import kotlinx.coroutines.flow.first
import order.OrderAction
import order.OrderActionRepository

/**
 * The cancelled-order notification may be shown once the trip is over (completed, cancelled or
 * gone from the device), unless a still valid CancelNotification action holds it back.
 */
class CanShowCancelOrderNotificationUseCase(
    private val orderActionRepository: OrderActionRepository,
    private val tripsInteractor: TripsInteractor
) {
    suspend operator fun invoke(tripId: Long?): Boolean {
        if (tripId == null) return false
        val heldBack = orderActionRepository.observeActions(tripId).first()
            .any { it is OrderAction.CancelNotificationAction && it.isValid() }
        if (heldBack) return false
        val trip = tripsInteractor.getTripSummary(tripId) ?: return true
        return trip.isCompleted || trip.isCancelled
    }
}
