/*
 * On the dialog's negative button, launches negativeClickCoroutine through the fragment's launch,
 * ignoring the listener id.
 */
package com.priravik.priravik.feature.order

import app.dialog.AlertDialogFragment.EmptyListener
import kotlinx.coroutines.launch

class NegativeClickListener(private val fragment: OrderPanelFragment) : EmptyListener() {
    override fun onNegative(listenerId: Int) {
        fragment.launch {
            negativeClickCoroutine(fragment)
        }
    }
}
