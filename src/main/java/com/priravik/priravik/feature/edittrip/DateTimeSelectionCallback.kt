/*
 * Reacts to the pre-order time dialog: a chosen time and nullable date go to selectDateCoroutine
 * in the activity's scope, while a cancel is only tracked.
 */
package com.priravik.priravik.feature.edittrip

import app.dialog.PreOrderTimeDialog
import kotlinx.coroutines.launch
import java.util.Calendar
import java.util.Date

class DateTimeSelectionCallback internal constructor(private val activity: EditTripActivity) : PreOrderTimeDialog.TimeSelectListener {
    override fun onTimeSelected(start: Calendar, date: Date?) {
        activity.launch { selectDateCoroutine(activity, date, start) }
    }

    override fun onSelectionCancelled() {
        activity.analytics.trackTimeNo()
    }
}
