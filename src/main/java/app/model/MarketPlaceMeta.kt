/*
 * Holds a tariff's marketplace kind and page link as Gson reads them, and parcels them for passing
 * between Android components.
 */
package app.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/** Marks a tariff sold through the marketplace: its kind ("new"...) and the page about it. */
data class MarketPlaceMeta(
    @field:SerializedName("Type") val type: String? = null,
    @field:SerializedName("Url") val url: String? = null
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Writes type and then url; createFromParcel reads them back in that order into the
        // constructor.
        parcel.writeString(type)
        parcel.writeString(url)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MarketPlaceMeta> = object : Parcelable.Creator<MarketPlaceMeta> {
            override fun createFromParcel(parcel: Parcel): MarketPlaceMeta = MarketPlaceMeta(parcel.readString(), parcel.readString())

            override fun newArray(size: Int): Array<MarketPlaceMeta?> = arrayOfNulls(size)
        }
    }
}
