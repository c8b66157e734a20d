/*
 * Passes the number held by the inter phone view to the view model's setOtherPhone, reading it
 * when the coroutine runs.
 */
package com.priravik.priravik.feature.order_service

import kotlinx.coroutines.CoroutineScope

internal class SubmitInterPhoneCoroutine(
    private val fragment: OrderServiceFragment,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        fragment.orderServiceViewModel.setOtherPhone(fragment.binding.phoneBlock.interPhoneBlock.interPhoneView.interPhone)
    }
}
