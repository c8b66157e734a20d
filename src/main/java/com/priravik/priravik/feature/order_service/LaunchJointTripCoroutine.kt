/*
 * Suspend function that records the joint-trips click in analytics, then opens the joint-trip
 * screen with an intent built from the trips view's current count and checked state.
 */
package com.priravik.priravik.feature.order_service

import com.priravik.priravik.feature.joint_trip.JointTripActivity
import kotlinx.coroutines.CoroutineScope

internal class LaunchJointTripCoroutine(
    private val fragment: OrderServiceFragment,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        fragment.analytics.trackJointTripsClick()
        // Both context arguments come from requireContext, so this must run while the fragment is
        // attached, or it throws.
        JointTripActivity.start(
            fragment.requireContext(),
            fragment.jointTripsViewModel.buildIntent(
                fragment.requireContext(),
                fragment.binding.jointTrips.tripsView.tripsCount,
                fragment.binding.jointTrips.tripsView.isChecked,
            )
        )
    }
}
