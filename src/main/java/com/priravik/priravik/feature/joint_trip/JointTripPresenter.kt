package com.priravik.priravik.feature.joint_trip

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import app.model.AddressPart
import app.model.KeyValue
import com.priravik.priravik.struct.JointTripItem

interface JointTripPresenter {
    /**
     * Both attachView and handleIntent accept a null intent.
     */
    fun attachView(view: JointTripView, intent: Intent?)

    fun refresh()

    fun getContactType(): String?

    fun hasDriver(): Boolean

    fun getAvatar(): Bitmap?

    fun getTitleText(): CharSequence?
    fun getStatusText(): CharSequence?
    fun getSubtitle(): CharSequence?
    fun getPriceText(): CharSequence?
    fun getPriceLabel(): CharSequence?
    fun selectContact(typeContact: String, typeMethod: String)
    fun getDriverName(): String?
    fun getPhoneNumber(): String?
    fun isLoading(): Boolean
    fun isTripActive(): Boolean
    fun isJoinable(): Boolean
    fun isRefreshing(): Boolean
    fun getTrip(): JointTripItem?
    fun cancelTrip()
    /**
     * forceUpdate defaults to false, so callers may omit it.
     */
    fun startTripUpdates(forceUpdate: Boolean = false)
    fun stopTripUpdates()
    fun dismissDialog()
    fun isOwner(): Boolean
    fun isBooked(): Boolean
    fun setFreeSeats(count: Int)
    fun getFreeSeats(): Int
    fun getCapacity(): Int
    fun getSeatsCount(): Int
    fun handleIntent(intent: Intent?)
    fun resetRoute()
    fun getTicketList(): List<AddressPart>
    fun getRouteStops(): List<Location>
    fun getRouteLocations(): List<Location>
    fun openMap(context: Context?)
    fun showTicketDetails(context: Context?, ticket: KeyValue)
    /**
     * getTripId returns null when there is no trip id.
     */
    fun getTripId(): Long?
    fun getTripDate(): String?
    fun isTripCompleted(): Boolean
    /**
     * Each part of the name may be null. The View shows them back as three separate FieldState
     * values.
     */
    fun setFullName(name: String?, surname: String?, patronymic: String?)
}
