/*
 * Carries a price calculation result as a SuccessMessageResponse that can travel in a Parcel:
 * price strings, optional itemized details, feed time, route track, shared intercity data, arrival
 * time and distance. writeToParcel and CREATOR.createFromParcel work as one pair. Every value is
 * written and read in declaration order, and each nullable non-string value sits behind an int
 * flag, so changing the order or a flag on one side shifts every later read.
 */
package com.priravik.priravik.struct

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import app.model.PriceDetailsItem
import app.model.SharedIntercity

data class CalculateResponse(
	@field:SerializedName("CurrencyCode")
	var currencyCode: String? = null,
	@field:SerializedName("Price")
	var price: String? = null,
	@field:SerializedName("PriceString")
	var priceString: String? = null,
	@field:SerializedName("PriceSubtitle")
	var priceSubtitle: String? = null,
	@field:SerializedName("PriceDetails")
	var priceDetails: List<PriceDetailsItem>? = null,
	@field:SerializedName("FeedTime")
	var feedTime: String? = null,
	@field:SerializedName("FeedTimeValue")
	var feedTimeValue: String? = null,
	@field:SerializedName("FeedTimeUnit")
	var feedTimeUnit: String? = null,
	@field:SerializedName("RouteTrack")
	var routeTrack: String? = null,
	@field:SerializedName("SharedIntercity")
	var sharedIntercity: SharedIntercity? = null,
	@field:SerializedName("Time")
	var timeToArrival: Int? = null,
	@field:SerializedName("OrderDistance")
	var orderDistance: Float? = null
) : SuccessMessageResponse(), Parcelable {

	/**
	 * True only when priceDetails is non-null and has at least one item; a null list and an empty
	 * list both give false.
	 */
	fun hasPriceDetails(): Boolean {
		return priceDetails != null && priceDetails?.isNotEmpty() ?: false
	}

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		// writeString records null by itself, so string fields need no presence flag.
		parcel.writeString(currencyCode)
		parcel.writeString(price)
		parcel.writeString(priceString)
		parcel.writeString(priceSubtitle)
		// Nullable values are preceded by a presence flag
		val details = priceDetails
		if (details == null) {
			parcel.writeInt(0)
		} else {
			parcel.writeInt(1)
			parcel.writeInt(details.size)
			for (item in details) {
				item.writeToParcel(parcel, flags)
			}
		}
		parcel.writeString(feedTime)
		parcel.writeString(feedTimeValue)
		parcel.writeString(feedTimeUnit)
		parcel.writeString(routeTrack)
		val intercity = sharedIntercity
		if (intercity == null) {
			parcel.writeInt(0)
		} else {
			parcel.writeInt(1)
			intercity.writeToParcel(parcel, flags)
		}
		// For a null timeToArrival only the flag 0 is written, and createFromParcel then reads
		// that 0 and yields null without reading another int; a value of 15 writes 1 and then 15.
		val time = timeToArrival
		if (time == null) {
			parcel.writeInt(0)
		} else {
			parcel.writeInt(1)
			parcel.writeInt(time)
		}
		val distance = orderDistance
		if (distance == null) {
			parcel.writeInt(0)
		} else {
			parcel.writeInt(1)
			parcel.writeFloat(distance)
		}
	}

	override fun describeContents(): Int {
		return 0
	}

	companion object CREATOR : Parcelable.Creator<CalculateResponse> {
		override fun createFromParcel(parcel: Parcel): CalculateResponse {
			val currencyCode = parcel.readString()
			val price = parcel.readString()
			val priceString = parcel.readString()
			val priceSubtitle = parcel.readString()
			// A zero flag restores null, while an empty list written as flag 1 and size 0 comes
			// back empty, so hasPriceDetails gives the same answer after the round trip.
			val priceDetails = if (parcel.readInt() == 0) {
				null
			} else {
				val size = parcel.readInt()
				val list = ArrayList<PriceDetailsItem>(size)
				repeat(size) {
					list.add(PriceDetailsItem.CREATOR.createFromParcel(parcel))
				}
				list
			}
			val feedTime = parcel.readString()
			val feedTimeValue = parcel.readString()
			val feedTimeUnit = parcel.readString()
			val routeTrack = parcel.readString()
			val sharedIntercity = if (parcel.readInt() == 0) null else SharedIntercity.CREATOR.createFromParcel(parcel)
			val timeToArrival = if (parcel.readInt() == 0) null else parcel.readInt()
			val orderDistance = if (parcel.readInt() == 0) null else parcel.readFloat()
			// Arguments are positional and follow the constructor's order; swapping two of the
			// same type, such as the String fields, would still compile and silently exchange
			// their values.
			return CalculateResponse(currencyCode, price, priceString, priceSubtitle, priceDetails, feedTime,
				feedTimeValue, feedTimeUnit, routeTrack, sharedIntercity, timeToArrival, orderDistance)
		}

		override fun newArray(size: Int): Array<CalculateResponse?> {
			return arrayOfNulls(size)
		}
	}
}
