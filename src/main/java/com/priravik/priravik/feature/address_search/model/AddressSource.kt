/*
 * Tells the address search whether it edits the order being made or a trip, and carries that
 * choice through a Parcel as an int tag, 0 or 1, followed by the trip id for a trip.
 */
package com.priravik.priravik.feature.address_search.model

import android.os.Parcel
import android.os.Parcelable

/** What the address search edits: a point of the order being made, or of a trip. */
sealed class AddressSource : Parcelable {
    object OrderAddressSource : AddressSource()

    data class TripAddressSource(val tripId: Long) : AddressSource()

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        when (this) {
            OrderAddressSource -> dest.writeInt(0)
            is TripAddressSource -> {
                dest.writeInt(1)
                dest.writeLong(tripId)
            }
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AddressSource> = object : Parcelable.Creator<AddressSource> {
            // Any tag but 1 reads back as the order source; the id follows the tag, in the order
            // writeToParcel writes them.
            override fun createFromParcel(source: Parcel): AddressSource =
                if (source.readInt() == 1) TripAddressSource(source.readLong()) else OrderAddressSource

            override fun newArray(size: Int): Array<AddressSource?> = arrayOfNulls(size)
        }
    }
}
