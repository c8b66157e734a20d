/*
 * Clears route point 0: the actions listener, if present, is told it was removed and its comment
 * changed, then the view model resets its text and contact to null.
 */
package com.priravik.priravik.feature.route

internal class ResetRoutePointsCoroutine(
    private val actions: RoutePointsHelper.RoutePointActions?,
    private val viewModel: RouteEditViewModel
) {
    suspend fun run() {
        actions?.onPointRemoved(0)
        actions?.changePointComment(0)
        viewModel.updatePointText(0, null)
        viewModel.setPointContact(true, null, null)
    }
}
