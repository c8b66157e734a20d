/*
 * Lists what a joint trip screen must render on request: enabled and visible toggles, avatar,
 * price, seats, tickets, passenger name fields, loading and empty states, and closing itself. As
 * an AttachableContext, it also provides whatever that interface requires.
 */
package com.priravik.priravik.feature.joint_trip

import android.graphics.Bitmap
import app.model.FieldState
import app.model.KeyValue
import com.priravik.priravik.feature.core.AttachableContext

interface JointTripView : AttachableContext {
    fun setButtonEnabled(enable: Boolean)
    fun showConfirmation()
    fun showAvatar(bitmap: Bitmap?)
    fun showContactType(type: String?)
    fun showText(text: String?)
    fun showPrice(value: CharSequence?)
    fun showSeats(seatsCount: Int)
    fun showEmpty()
    fun closeScreen()
    fun hideError()
    fun hideRetry()
    fun hideContent()
    fun setProgressVisible(visible: Boolean)
    /**
     * Every parameter has a default, so showLoading() can be called with no arguments.
     */
    fun showLoading(text: String? = null, icon: Bitmap? = null, hideAfterMillis: Long = -1, doAfterHide: (() -> Unit)? = null)

    fun setRefreshVisible(visible: Boolean)
    fun showFreeSeats(freeSeats: Int)
    fun showTickets(tripId: Long?, ticketTypes: List<KeyValue>?)
    fun showPassengerName(name: FieldState, surname: FieldState, patronymic: FieldState)
}
