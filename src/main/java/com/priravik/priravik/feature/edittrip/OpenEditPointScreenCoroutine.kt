/*
 * Reports selecting the point at position to analytics, with the trip list, or an empty list if it
 * is null.
 */
package com.priravik.priravik.feature.edittrip

private class OpenEditPointScreenCoroutine(
    private val activity: EditTripActivity,
    private val position: Int,
) {
    suspend fun run() {
        activity.analytics.trackPointSelect(activity.editTripViewModel.getTripDataSource().getTrips().orEmpty(), position)
    }
}
