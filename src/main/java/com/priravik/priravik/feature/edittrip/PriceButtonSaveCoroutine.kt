/*
 * Sets the activity result to OK before suspending on the view model's save of the current trip.
 */
package com.priravik.priravik.feature.edittrip

import android.app.Activity

internal class PriceButtonSaveCoroutine(private val activity: EditTripActivity) {
    suspend operator fun invoke() {
        activity.setResult(Activity.RESULT_OK)
        activity.editTripViewModel.saveCurrentTrip()
    }
}
