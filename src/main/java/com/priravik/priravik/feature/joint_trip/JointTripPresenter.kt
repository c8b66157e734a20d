/*
 * Declares the contract between the joint trip screen and its presenter. Lifecycle calls take the
 * view, an Intent and start and stop signals. Getters hand the screen ready values for texts,
 * route, seats, driver photo and which controls are shown. The on* methods and the action methods
 * (bookSeats, confirm, savePersonalInfo, reportTrip) carry the user's input back to the presenter.
 */
package com.priravik.priravik.feature.joint_trip

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import app.model.KeyValue
import app.model.RoutePoint
import com.priravik.priravik.struct.JointTripItem

/**
 * The joint trip card as its screen reads it: the trip's texts, route, seats and driver, and the
 * actions the user takes on it.
 */
interface JointTripPresenter {
    fun init(view: JointTripInfoView, intent: Intent?)
    fun handleIntent(intent: Intent?)
    fun release()
    fun onViewStarted(restarted: Boolean)
    fun onStop()

    fun getTrip(): JointTripItem?
    fun getTripId(): Long?
    fun getOrderId(): Long?
    fun getTripStatus(): String?
    fun isBooked(): Boolean
    fun getSeats(): Int
    fun getMaxSeats(): Int

    fun getTitle(): CharSequence?
    fun getSubtitle(): CharSequence?
    fun getDescription(): CharSequence?
    fun getNote(): CharSequence?
    fun getInfoText(): CharSequence?
    fun getPrice(): CharSequence?
    fun getPoints(): List<RoutePoint?>
    fun getRoutePoints(): List<Location>
    fun getRoutePath(): List<Location>
    fun getTrackLink(): String?

    fun getPhotoUrl(): String?
    fun getPhotoTitle(): String?
    fun getDriverPhoto(): Bitmap?
    fun isPhotoLoading(): Boolean

    fun isWarningVisible(): Boolean
    fun isExtraFabVisible(): Boolean
    fun isExtraActionAvailable(): Boolean
    fun isChatAvailable(): Boolean
    fun getUnreadCount(): Int
    fun canContactDriver(): Boolean
    fun canCancelTrip(): Boolean

    fun onContactDriver()
    fun onContactMethodUsed(contactId: String?, methodType: String?)
    fun onExtraAction(context: Context)
    fun onFooterClick()
    /**
     * Takes the same KeyValue type that JointTripView.showTickets lists as ticket types.
     */
    fun onTicketTypeSelected(context: Context, type: KeyValue)
    fun reportTrip(context: Context)
    /**
     * Every part of the name is nullable, matching the three FieldState values that
     * JointTripView.showPassengerName shows.
     */
    fun savePersonalInfo(name: String?, surname: String?, patronymic: String?)
    fun bookSeats(seats: Int)
    fun confirm()
}
