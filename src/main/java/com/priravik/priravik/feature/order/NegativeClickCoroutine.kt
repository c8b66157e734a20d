package com.priravik.priravik.feature.order

/**
 * Runs when the dialog's negative button is pressed: moves the first address to the user's location.
 */
internal suspend fun negativeClickCoroutine(fragment: OrderPanelFragment) {
    // Runs inside a coroutine that NegativeClickListener launches on the fragment.
    fragment.peekPanelViewModel().changeFirstAddressViaUserLocation()
}
