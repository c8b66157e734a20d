/*
 * A Runnable that sets the activity's container height to the view's measured height, so it must
 * run after the view is measured.
 */
package com.priravik.priravik.feature.edittrip

import android.view.View
import app.ext.ViewUtils

class ViewHeightApplier(
    private val view: View,
    private val activity: EditTripActivity,
) : Runnable {
    override fun run() {
        ViewUtils.setHeight(activity.binding.container, view.measuredHeight)
    }
}
