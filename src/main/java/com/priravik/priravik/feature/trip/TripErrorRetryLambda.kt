/*
 * Failure callback that turns off loadingState and ignores the throwable, then sets isSaving for a
 * logged-in user.
 */
package com.priravik.priravik.feature.trip

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal class TripErrorRetryLambda(private val model: TripViewModel) :
    Lambda<Unit>(1), Function1<Throwable, Unit> {
    override fun invoke(e: Throwable) {
        model.loadingState.value = false
        val logResp = model.loginLive.value
        // A missing login value or an isLogged of false or null clears errorEvent and pushes Unit
        // to servicesList.
        if (logResp != null && logResp.isLogged == true) {
            model.isSaving = true
        } else {
            model.errorEvent.value = null
            model.servicesList.value = Unit
        }
    }
}
