/*
 * Sends the alert dialog's negative button press to the view model from a coroutine launched on
 * the fragment.
 */
package com.priravik.priravik.feature.order_service

import app.dialog.AlertDialogFragment
import kotlinx.coroutines.launch

// Listener of the alert dialog's negative button
class NegativeClickListener internal constructor(private val fragment: OrderServiceFragment) : AlertDialogFragment.EmptyListener() {

    /**
     * listenerId is not inspected, so every dialog id gets the same handling.
     */
    override fun onNegative(listenerId: Int) {
        fragment.launch {
            NegativeClickSuspendLambda(fragment).execute()
        }
    }
}
