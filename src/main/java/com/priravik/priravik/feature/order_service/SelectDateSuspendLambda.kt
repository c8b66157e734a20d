/*
 * Inside a coroutine, forwards the picked pre-order start calendar and the optional date to the
 * view model's selectDate.
 */
package com.priravik.priravik.feature.order_service

import java.util.Calendar
import java.util.Date

// Coroutine body launched from selectDate in DatePickListener
internal class SelectDateSuspendLambda(
    private val fragment: OrderServiceFragment,
    private val start: Calendar,
    private val date: Date?
) {
    suspend fun execute() {
        OrderServiceFragment.getOrderServiceViewModel(fragment).selectDate(start, date)
    }
}
