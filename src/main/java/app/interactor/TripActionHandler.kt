package app.interactor

import app.model.ObjectWithType

/**
 * Declares refreshing a typed trip object and handling a TripAction, which returns a Boolean.
 */
interface TripActionHandler {

    suspend fun refreshTrip(trip: ObjectWithType): ObjectWithType

    suspend fun handleAction(action: TripAction): Boolean
}
