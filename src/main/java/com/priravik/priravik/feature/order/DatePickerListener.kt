/*
 * Passes the pre-order time dialog's outcome to the order panel, and logs both a selection and a
 * cancellation to analytics.
 */
package com.priravik.priravik.feature.order

import app.dialog.PreOrderTimeDialog
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.launch

class DatePickerListener(private val fragment: OrderPanelFragment) : PreOrderTimeDialog.TimeSelectListener{

    override fun onTimeSelected(start: Calendar, date: Date?) {
        fragment.analytics.onPreOrderTimeSelected(date)

        // The chosen time is stored in a coroutine on the fragment; a cancellation stores nothing.
        fragment.launch { SelectDateCoroutine(fragment, start, date) }

    }

    override fun onSelectionCancelled() {
        fragment.analytics.onPreOrderTimeCancelled()
    }
}
