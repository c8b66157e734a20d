/*
 * Carries RoutePoint addresses and a trace string as a SuccessMessageResponse that can travel
 * through a Parcel. writeToParcel and CREATOR.createFromParcel must keep the same order: the list
 * flag, then its size and the items written by RoutePoint, then traceResponse.
 */
package com.priravik.priravik.struct

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import app.model.RoutePoint

data class AddressesResponse(
	@field:SerializedName("Addresses")
	var addresses: List<RoutePoint>? = null,
	@field:SerializedName("traceResponse")
	var traceResponse: String? = null
) : SuccessMessageResponse(), Parcelable {

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		// The list is preceded by a presence flag, then its size and items
		val list = addresses
		if (list == null) {
			parcel.writeInt(0)
		} else {
			parcel.writeInt(1)
			parcel.writeInt(list.size)
			for (address in list) {
				address.writeToParcel(parcel, flags)
			}
		}
		parcel.writeString(traceResponse)
	}

	override fun describeContents(): Int {
		return 0
	}

	companion object CREATOR : Parcelable.Creator<AddressesResponse> {
		override fun createFromParcel(parcel: Parcel): AddressesResponse {
			// A zero flag restores null, while an empty list (flag 1, size 0) comes back empty, so
			// the two stay distinct after the round trip.
			val addresses = if (parcel.readInt() == 0) {
				null
			} else {
				val size = parcel.readInt()
				val list = ArrayList<RoutePoint>(size)
				repeat(size) {
					list.add(RoutePoint.CREATOR.createFromParcel(parcel))
				}
				list
			}
			val traceResponse = parcel.readString()
			return AddressesResponse(addresses, traceResponse)
		}

		override fun newArray(size: Int): Array<AddressesResponse?> {
			return arrayOfNulls(size)
		}
	}
}
