package com.priravik.priravik.feature.order_service

// Lambda that refreshes the fragment
internal class RefreshLambda(private val fragment: OrderServiceFragment) : () -> Unit {
    override fun invoke() {
        // Forwards to the static refresh helper with the captured fragment.
        OrderServiceFragment.refresh(fragment)
    }
}
