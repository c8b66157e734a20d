/*
 * Receives the trip list each time registered observers are notified.
 */
package app.interactor

import app.model.ObjectWithType

interface TripsListener {
    fun onTripsLoaded(trips: List<ObjectWithType>?)
}
