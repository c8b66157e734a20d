/*
 * Gson-mapped penalty reply, carried between screens as a Parcelable encoded as one JSON string.
 * Gson serialises superclass fields too, so the inherited success flag, message and error travel
 * with the penalty.
 */
package com.priravik.priravik.struct

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/** A cancellation penalty and the ways the client may settle it. */
data class PenaltyInfo(
    @field:SerializedName("PenaltyId") val penaltyId: Long? = null,
    @field:SerializedName("Title") val title: String? = null,
    @field:SerializedName("Text") val text: String? = null,
    @field:SerializedName("Amount") val amount: Double? = null,
    @field:SerializedName("Choices") val choices: List<ForfeitChoice>? = null
) : SuccessMessageResponse(), Parcelable {

    /**
     * One settlement option. `isCancel` marks the choice that cancels instead of paying.
     */
    data class ForfeitChoice(
        @field:SerializedName("Id") val id: String? = null,
        @field:SerializedName("Text") val text: String? = null,
        @field:SerializedName("IsCancel") val isCancel: Boolean = false
    )

    override fun describeContents(): Int = 0

    /**
     * The only parcel entry is the JSON string, which `createFromParcel` reads back.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(Gson().toJson(this))
    }

    companion object CREATOR : Parcelable.Creator<PenaltyInfo> {
        /**
         * The parcel must hold exactly the one string written above.
         */
        override fun createFromParcel(parcel: Parcel): PenaltyInfo = Gson().fromJson(parcel.readString(), PenaltyInfo::class.java)
        override fun newArray(size: Int): Array<PenaltyInfo?> = arrayOfNulls(size)
    }
}
