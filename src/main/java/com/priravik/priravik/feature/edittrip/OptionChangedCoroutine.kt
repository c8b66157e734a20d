/*
 * Invoking it passes one changed order option to the edit-trip view model and suspends until
 * updateOption returns.
 */
package com.priravik.priravik.feature.edittrip

import app.model.OrderOption

internal class OptionChangedCoroutine(
    private val activity: EditTripActivity,
    private val option: OrderOption
) {
    suspend operator fun invoke() {
        activity.editTripViewModel.updateOption(option)
    }

}
