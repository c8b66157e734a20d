/*
 * Holds a driver's name, photo link, rating and car as nullable values and parcels them field by
 * field between Android components.
 */
package app.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/** The driver of a joint trip as the search result shows them. */
data class ShortClientInfo(
    @field:SerializedName("Name") val name: String? = null,
    @field:SerializedName("PhotoUrl") val photoUrl: String? = null,
    @field:SerializedName("Rating") val rating: Double? = null,
    @field:SerializedName("Car") val car: String? = null
) : Parcelable {
    override fun describeContents(): Int = 0

    /**
     * Strings go through writeString, which carries null. The nullable rating goes through
     * writeValue, so a null comes back as null instead of 0.0.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(photoUrl)
        parcel.writeValue(rating)
        parcel.writeString(car)
    }

    companion object CREATOR : Parcelable.Creator<ShortClientInfo> {
        /**
         * Must read in the write order: string, string, value, string.
         */
        override fun createFromParcel(parcel: Parcel): ShortClientInfo = ShortClientInfo(
            parcel.readString(),
            parcel.readString(),
            parcel.readValue(Double::class.java.classLoader) as Double?,
            parcel.readString()
        )

        override fun newArray(size: Int): Array<ShortClientInfo?> = arrayOfNulls(size)
    }
}
