/*
 * Removes the route point at the given index, telling the listener the route is opened before the
 * removal.
 */
package com.priravik.priravik.feature.route

class RemovePointAction(
    private val listener: RoutePointsListener?,
    private val viewModel: RouteEditViewModel,
    private val point: Int
) {

    suspend operator fun invoke() {
        listener?.onRouteOpened()
        viewModel.removePoint(point)
    }
}
