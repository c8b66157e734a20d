/*
 * Turns a typed price into a price proposal for the current trip: input that doesn't parse as a
 * number, for example "12,5", only raises the error toast, while a parsed value is sent through
 * the repository with isLoading set around the call.
 */
package com.priravik.priravik.feature.trip

import android.content.Context
import com.priravik.base.R

internal suspend fun changeTripPriceBroCoroutine(price: String, model: TripViewModel, context: Context) {
    val d = price.toDoubleOrNull()
    if (d == null) {
        model.toastEvent.value = context.getString(R.string.ProgramErrorMsg)
    } else {
        model.isLoading.value = true
        val resp = model.tripRepository.proposePrice(model.currentTrip.id, d)
        // A null response and a failure with a null or empty message both end silently, with
        // loading still cleared.
        if (resp != null) {
            if (resp.success) {
                model.isSaving.value = true
            } else if (!resp.message.isNullOrEmpty())
                model.toastEvent.value = resp.message
        }
        model.isLoading.value = false
    }
}
