/*
 * Invoking it reports the point at position to analytics, passing the current trips, or an empty
 * list when getTrips returns null.
 */
package com.priravik.priravik.feature.edittrip

private class OpenEditPointScreenFifthCoroutine(
    private val activity: EditTripActivity,
    private val position: Int,
) {
    suspend operator fun invoke() {
        activity.analytics.trackPointSelect(activity.editTripViewModel.getTripDataSource().getTrips().orEmpty(), position)
    }

}
