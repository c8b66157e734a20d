/*
 * Clears a point's comment: it notifies the callback, nulls the text, and resets the contact,
 * passing true when the position is 0.
 */
package com.priravik.priravik.feature.route

internal class CommentClearCoroutine(
    private val actions: RoutePointsHelper.RoutePointActions?,
    private val position: Int,
    private val state: RouteEditViewModel,
) {

    suspend fun run() {
        actions?.changePointComment(position)
        state.updatePointText(position, null)
        state.setPointContact(position == 0, null, null)
    }
}
