package com.priravik.priravik.feature.order_service

// Coroutine body launched from onNegative in NegativeClickListener
internal class NegativeClickSuspendLambda(private val fragment: OrderServiceFragment) {
    suspend fun execute() {
        // requireContext throws if the fragment is detached by the time this runs.
        OrderServiceFragment.getOrderServiceViewModel(fragment).onDialogNegative(fragment.requireContext())
    }
}
