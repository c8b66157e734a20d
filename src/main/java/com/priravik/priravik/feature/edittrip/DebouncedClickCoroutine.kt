/*
 * Tracks the click and shows the order time panel, whose choice comes back through
 * DateTimeSelectionCallback.
 */
package com.priravik.priravik.feature.edittrip

import app.databinding.EditTripBottomPanelBinding

internal class DebouncedClickCoroutine(private val activity: EditTripActivity) {
    operator fun invoke() = with(activity) {
        // If the time button is disabled, nothing is tracked or shown.
        if (binding.bottomPanel.bTime.isEnabled) {
            analytics.trackTimeClick()
            activity.editTripViewModel.getOrderPanel(DateTimeSelectionCallback(activity))
                .show(activity.supportFragmentManager, "fragment_dialog")
        }
    }
}
