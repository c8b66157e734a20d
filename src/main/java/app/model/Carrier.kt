/*
 * Parcelable carrier model read from JSON through Gson, holding its service options. The creator
 * must read fields in exactly the order writeToParcel writes them, so both sides change together.
 */
package app.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Carrier constructor( @SerializedName("ID") val carrierId : Int? = 0,
                                @SerializedName("Name") val name : String? = null,
                                @SerializedName("Description") val description : String? = null,
                                @SerializedName("IsDefault") val isDefault : Int? = 0,
                                @SerializedName("Services") val options: ArrayList<Option>? = null
) : Parcelable {

    /**
     * Builds a new options list from each Option's clone(), so adding or removing options on the
     * copy leaves this carrier's list untouched; the other fields are shared.
     */
    public fun copy() : Carrier = Carrier(carrierId, name, description, isDefault, options?.mapTo(ArrayList<Option>()) { it.clone() })

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // Null becomes a single 0; a value becomes 1 followed by the value, e.g. id 7 writes 1, 7.
        out.writeInt(if (carrierId == null) { 0 } else { out.writeInt(1); carrierId })
        out.writeString(name)
        out.writeString(description)
        out.writeInt(if (isDefault == null) { 0 } else { out.writeInt(1); isDefault })
        // Options layout: a presence flag, then the size, then each option written inline in list
        // order.
        if (options == null) { out.writeInt(0) } else { out.writeInt(1); out.writeInt(options.size); options.forEach { it.writeToParcel(out, flags) } }
    }

    companion object {
        @JvmField val CREATOR : Parcelable.Creator<Carrier?> = CarrierCreator()
    }

    class CarrierCreator : Parcelable.Creator<Carrier?> {
        /**
         * Reads each presence flag before its value and rebuilds options by calling Option.CREATOR
         * once per counted element.
         */
        override fun createFromParcel(parcel: Parcel): Carrier = Carrier( if (parcel.readInt() == 0) null else parcel.readInt(), parcel.readString(), parcel.readString(), if (parcel.readInt() == 0) null else parcel.readInt(), if (parcel.readInt() == 0) null else (0 until parcel.readInt()).mapTo(ArrayList<Option>()) { Option.CREATOR.createFromParcel(parcel) })
        override fun newArray(size: Int): Array<Carrier?> = arrayOfNulls(size)
    }

}
