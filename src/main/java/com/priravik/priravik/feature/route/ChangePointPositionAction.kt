/*
 * Moves a route point between two positions, telling the listener the route is cleared before the
 * move.
 */
package com.priravik.priravik.feature.route

class ChangePointPositionAction(
    private val listener: RoutePointsListener?,
    private val viewModel: RouteEditViewModel,
    private val from: Int,
    private val to: Int,
) {
    suspend fun invoke() {
        listener?.onRouteCleared()
        viewModel.movePoint(from, to)
    }
}
