/*
 * A zero-argument callback that starts PriceButtonSaveCoroutine in the activity's scope, so the
 * caller never suspends.
 */
package com.priravik.priravik.feature.edittrip

import kotlinx.coroutines.launch

private class PriceButtonLambda(private val activity: EditTripActivity) : () -> Unit {
    override fun invoke() {
        activity.launch { PriceButtonSaveCoroutine(activity)() }
    }
}
