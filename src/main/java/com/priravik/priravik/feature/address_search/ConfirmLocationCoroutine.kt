/*
 * When a last location is known, hides the address list and both panels, centers the map on that
 * location and starts the ring animation, then dismisses the sheet 300 ms later. Otherwise it
 * shows an updating message and requests location status if location is not enabled.
 */
package com.priravik.priravik.feature.address_search

import com.priravik.base.R

internal class ConfirmLocationCoroutine(private val activity: AddressSearchActivity) {
    suspend fun run() {
        if (activity.locationCenter.getLastLocation() != null) {
            activity.hideAddressesList()
            activity.hideTopPanel()
            activity.hideBottomPanel()
            activity.centerOnLocation(true, true)
            activity.binding.panel.setRingAnimation()
            activity.mapHandler.postDelayed({ dismissSheet() }, 300L)
        } else {
            activity.showSnack(activity.getString(R.string.LocationUpdating))
            if (!activity.locationCenter.checkEnabled()) {
               activity.locationCenter.requestStatus()
            }
        }
    }

    private fun dismissSheet() {
       activity.binding.panel.dismissSheet()
    }
}
