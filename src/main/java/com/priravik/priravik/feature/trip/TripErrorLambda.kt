/*
 * Failure callback that turns off loadingState, then branches on the login value in loginLive,
 * ignoring the throwable it receives.
 */
package com.priravik.priravik.feature.trip

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal class TripErrorLambda(private val model: TripViewModel, private val text: String, private val flag: Boolean) : Lambda<Unit>(
    1
), Function1<Throwable?, Unit> {
    override fun invoke(e: Throwable?) {
        model.loadingState.value = false
        val logResp = model.loginLive.value
        // Only a logged-in value gets a rating event of trip id, text and flag; a missing value,
        // or isLogged false or null, takes the else branch.
        if (logResp != null && logResp.isLogged == true) {
            model.tripRatingEvent.value = Triple(model.trip.id, text, flag)
        } else {
            model.errorEvent.value = null
            model.servicesList.value = Unit
        }
    }
}
