package com.priravik.priravik.feature.order

import com.priravik.priravik.feature.joint_trip.JointTripActivity

internal suspend fun OrderPanelFragment.jointTripCoroutine() {

    // Analytics state is reset first. The intent takes the trip count and enabled state from the
    // current binding.
    analytics.resetState()
    JointTripActivity.launcher.start(
        requireContext(),
        peekJointTripsViewModel().createJointTripIntent(
            requireContext(),
            peekBinding().jointTrips.tripsCount,
            peekBinding().jointTrips.isJointTripEnabled()
        ),
    )
}
