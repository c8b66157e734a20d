/*
 * Cancels all pending callbacks and messages on the fragment's handler.
 */
package com.priravik.priravik.feature.map

internal class OrderMapFragmentClearHandler(private val fragment: OrderMapFragment) : () -> Unit {
    override fun invoke() {
        fragment.handler()?.removeCallbacksAndMessages(null)
    }
}
