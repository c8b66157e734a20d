/*
 * Has the order view model update additional options; no context is needed.
 */
package com.priravik.priravik.feature.order_service

internal suspend fun onAttachQueryCoroutine(fragment: OrderServiceFragment) {
    OrderServiceFragment.getOrderServiceViewModel(fragment).updateAdditionalOptions()
}
