/*
 * Gson-mapped model of one joint trip. The server sends it as JSON, and the `is…` checks and
 * `seatsCount` read it. It is passed between Android components as a Parcelable by writing the
 * whole object to the parcel as a single JSON string and parsing it back with Gson. The four
 * `@Transient` fields become JVM transient fields. Gson skips those by default, so that
 * screen-side state is neither parsed from the server nor kept through a parcel round trip.
 */
package com.priravik.priravik.struct

import android.os.Parcel
import android.os.Parcelable
import app.model.RoutePoint
import app.model.TripExternalOptions
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import models.TripField

/**
 * An intercity (joint) trip: its route, driver, seats and the client's booking in it. The booking
 * status is "pending", "booked", "done" or "cancelled".
 */
data class JointTripItem(
    @field:SerializedName("Id") var id: Long? = null,
    @field:SerializedName("Title") var title: String? = null,
    @field:SerializedName("Type") var type: Int? = null,
    @field:SerializedName("Status") var status: String? = null,
    @field:SerializedName("TripStatus") var tripStatus: TripStatus? = null,
    @field:SerializedName("Route") var route: Route? = null,
    @field:SerializedName("Driver") var driver: Driver? = null,
    @field:SerializedName("Comments") var comments: TextBlock? = null,
    @field:SerializedName("Fields") var fields: List<TripField>? = null,
    @field:SerializedName("FreeSeats") var freeSeats: Int? = null,
    @field:SerializedName("BookedSeats") var bookedSeats: Int? = null,
    @field:SerializedName("UseCapacity") var useCapacity: Boolean = false,
    @field:SerializedName("CapacityInfo") var capacityInfo: CapacityInfo? = null,
    @field:SerializedName("Active") var active: Boolean = false,
    @field:SerializedName("Owner") var owner: Boolean = false,
    @field:SerializedName("HasDriver") var hasDriver: Boolean = false,
    @field:SerializedName("IconUrl") var iconUrl: String? = null,
    @field:SerializedName("Success") var success: Boolean = true,
    @field:SerializedName("Message") var message: String? = null,
    @Transient var state: String? = null,
    @Transient var refreshing: Boolean = false,
    @Transient var loading: Boolean = false,
    @Transient var externalOptions: TripExternalOptions? = null
) : Parcelable {

    fun id(): Long? = id

    // Null `bookedSeats` counts as 0, so callers can do arithmetic without a null check.
    fun seatsCount(): Int = bookedSeats ?: 0

    // Each check is an exact, case-sensitive match. A null or unrecognised status makes all four
    // return false, so code that branches on them needs a fallback case.
    fun isPending(): Boolean = status == "pending"
    fun isBooked(): Boolean = status == "booked"
    fun isDone(): Boolean = status == "done"
    fun isCancelled(): Boolean = status == "cancelled"

    data class TripStatus(
        @field:SerializedName("Text") val text: String? = null,
        @field:SerializedName("Subtitle") val subtitle: String? = null
    )

    data class GeoPoint(
        @field:SerializedName("Lat") val lat: Double? = null,
        @field:SerializedName("Lng") val lng: Double? = null
    )

    // `points` are the named stops and `geometry` is the drawn line, as separate lists.
    data class Route(
        @field:SerializedName("Name") val name: String? = null,
        @field:SerializedName("Points") val points: List<RoutePoint>? = null,
        @field:SerializedName("Geometry") val geometry: List<GeoPoint>? = null
    )

    data class TextBlock(
        @field:SerializedName("Title") val title: String? = null,
        @field:SerializedName("Text") val text: String? = null
    )

    data class PriceInfo(
        @field:SerializedName("Text") val text: String? = null,
        @field:SerializedName("Badge") val badge: String? = null
    )

    data class Photo(
        @field:SerializedName("Url") val url: String? = null,
        @field:SerializedName("PriceInfo") val priceInfo: PriceInfo? = null
    )

    data class Rating(
        @field:SerializedName("Value") val value: Double? = null
    )

    data class Driver(
        @field:SerializedName("Name") val name: String? = null,
        @field:SerializedName("Contact") val contact: TextBlock? = null,
        @field:SerializedName("Photo") val photo: Photo? = null,
        @field:SerializedName("Rating") val rating: Rating? = null
    )

    data class CapacityInfo(
        @field:SerializedName("Capacity") val capacity: Int? = null
    )

    override fun describeContents(): Int = 0

    // The whole item goes in as one string, so `createFromParcel` must read exactly one string
    // back. Transient fields such as `loading` and `state` come back with their defaults.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(Gson().toJson(this))
    }

    companion object CREATOR : Parcelable.Creator<JointTripItem> {
        /**
         * Parses the single JSON string that `writeToParcel` wrote.
         */
        override fun createFromParcel(parcel: Parcel): JointTripItem =
            Gson().fromJson(parcel.readString(), JointTripItem::class.java)

        override fun newArray(size: Int): Array<JointTripItem?> = arrayOfNulls(size)
    }
}
