/*
 * Reloads options, then updates the order only if the can-proceed LiveData currently holds true.
 */
package com.priravik.priravik.feature.order_service

internal suspend fun onAttachRefreshCoroutine(fragment: OrderServiceFragment) {
    OrderServiceFragment.getOrderServiceViewModel(fragment).loadOptions(fragment.requireContext())

    // A null or false value skips the update.
    if (OrderServiceFragment.getOrderServiceViewModel(fragment).getCanProceedLiveData().value == true) {
        OrderServiceFragment.getOrderServiceViewModel(fragment).updateOrder(fragment.requireContext())
    }
}
