package com.priravik.priravik.feature.order

internal suspend fun OrderPanelFragment.jointTripCoroutine() {

    // The click is reported first. The intent takes the trip count and enabled state from the
    // current binding.
    analytics.clickJointTripsButton(peekBinding().vJointTrips.tripsCount)
    startActivity(
        peekJointTripsViewModel().getSearchJointTripsIntent(
            requireContext(),
            peekBinding().vJointTrips.tripsCount,
            !peekBinding().vJointTrips.isJointTripEnabled()
        ),
    )
}
