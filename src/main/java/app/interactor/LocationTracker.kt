/*
 * A tracker that publishes LocationState changes as a Flow and offers a snapshot of the current
 * state.
 */
package app.interactor

import app.model.RoutePoint
import kotlinx.coroutines.flow.Flow

interface LocationTracker {
    fun getCurrentState(): LocationState?
    fun cancel()
    fun updateLocation(point: RoutePoint?)
    fun reset()
    val state: Flow<LocationState>
}
