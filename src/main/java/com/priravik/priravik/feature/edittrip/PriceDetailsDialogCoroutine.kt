/*
 * Adds the bonus price-details panel under the tag "price_details", with a Save label and
 * PriceDetailsListener for its callbacks; if getBonusPanel returns null, nothing is added.
 */
package com.priravik.priravik.feature.edittrip

import com.priravik.base.R

internal class PriceDetailsDialogCoroutine(private val activity: EditTripActivity) {
    operator fun invoke() {
        activity.editTripViewModel.getBonusPanel(PriceDetailsListener(activity), activity.getString(R.string.Save))?.let {
            activity.supportFragmentManager
                .beginTransaction()
                .add(it, "price_details")
                .commit()
        }
    }
}
