/*
 * Passes the dialog's start calendar and optional date to the panel ViewModel as the scheduled
 * order time.
 */
package com.priravik.priravik.feature.order

import java.util.Calendar
import java.util.Date

internal suspend fun SelectDateCoroutine(
    fragment: OrderPanelFragment,
    calendar: Calendar,
    date: Date?,
) {
    OrderPanelFragment.peekPanelViewModel(fragment).setScheduledTime(calendar, date)
}
