/*
 * Holds display options from JSON: address types for the first address, plus nullable preliminary
 * and cash-payment flags, and sends them through Parcels. Each nullable flag is written as a
 * presence int followed by a value int, and the constructor reads them back in that same order.
 */
package app.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class VisibleParams (
    @field:SerializedName("FirstAddressTypes")
    val firstAddressTypes: List<String>? = null,
    @field:SerializedName("Preliminary")
    val preliminary: Boolean? = null,
    @field:SerializedName("CashPaymentType")
    val cashPaymentType: Boolean? = null // Признак использования нала
) : Parcelable {
    /**
     * For each flag, a leading 0 means null; otherwise the next int, 1 or 0, becomes true or
     * false.
     */
    constructor(parcel: Parcel) : this(
        parcel.createStringArrayList(),
        if (parcel.readInt() == 0) null else parcel.readInt() != 0,
        if (parcel.readInt() == 0) null else parcel.readInt() != 0
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeStringList(firstAddressTypes)
        // A null flag takes one int while a set flag takes two; for example, false writes 1 then
        // 0. Reader and writer must keep this exact shape or every later field shifts.
        if (preliminary == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if (preliminary) 1 else 0)
        }
        if (cashPaymentType == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if (cashPaymentType) 1 else 0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "VisibleParams(firstAddressTypes=$firstAddressTypes, preliminary=$preliminary, cashPaymentType=$cashPaymentType)"
    }

    companion object {
        @JvmField
        @Suppress("unused")
        val CREATOR = VisibleParamsCreator()
    }

    class VisibleParamsCreator : Parcelable.Creator<VisibleParams> {
        override fun createFromParcel(parcel: Parcel): VisibleParams {
            return VisibleParams(parcel)
        }

        override fun newArray(size: Int): Array<VisibleParams?> {
            return arrayOfNulls(size)
        }
    }
}
