/*
 * Passes a phone string fixed at construction to the view model's setOtherPhone when run, whatever
 * the views currently show.
 */
package com.priravik.priravik.feature.order_service

import kotlinx.coroutines.CoroutineScope

internal class SubmitPhoneCoroutine(
    private val fragment: OrderServiceFragment,
    private val phone: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        fragment.orderServiceViewModel.setOtherPhone(phone)
    }
}
