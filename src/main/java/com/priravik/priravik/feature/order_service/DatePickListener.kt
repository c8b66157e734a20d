package com.priravik.priravik.feature.order_service

import app.dialog.PreOrderTimeDialog
import kotlinx.coroutines.launch
import java.util.Calendar
import java.util.Date

// Listener of the pre-order date dialog; passes the chosen date to the view model
class DatePickListener internal constructor(private val fragment: OrderServiceFragment) : PreOrderTimeDialog.TimeSelectListener {

    override fun onTimeSelected(start: Calendar, date: Date?) {
        // Tracked before launching, so the event is recorded even if the coroutine never runs.
        fragment.analytics.trackDateSelected(date)
        fragment.launch {
            SelectDateSuspendLambda(fragment, start, date).execute()
        }
    }

    /**
     * Cancelling only tracks the event; the view model is not called.
     */
    override fun onSelectionCancelled() {
        fragment.analytics.trackDatePickerCancelled()
    }
}
