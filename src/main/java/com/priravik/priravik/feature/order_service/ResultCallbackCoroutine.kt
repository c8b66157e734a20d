/*
 * Opens the order options screen through the contact launcher, only when the joint trips switch
 * view is enabled; nothing happens if the launcher is null.
 */
package com.priravik.priravik.feature.order_service

import kotlinx.coroutines.CoroutineScope

internal class ResultCallbackCoroutine(val fragment: OrderServiceFragment) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        if (fragment.binding.jointTrips.switchView.isEnabled) {
            fragment.contactLauncher?.launch(fragment.orderServiceViewModel.createOrderOptionsIntent(fragment))
        }
    }
}
