/*
 * Marks the activity result as OK first, then suspends while the view model saves the current
 * trip.
 */
package com.priravik.priravik.feature.edittrip

import android.app.Activity

private class PriceButtonCloseCoroutine(private val activity: EditTripActivity) {
    suspend operator fun invoke() {
        activity.setResult(Activity.RESULT_OK)
        activity.editTripViewModel.saveCurrentTrip()
    }
}
