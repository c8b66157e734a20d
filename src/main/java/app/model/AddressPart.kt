/*
 * A Gson-read route stop that can also travel in a Parcel. writeToParcel and createFromParcel must
 * handle the six fields in the same order.
 */
package app.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/** A stop of a joint trip's route as text, with its comment and time. */
data class AddressPart(
    @field:SerializedName("Text") val text: String? = null,
    @field:SerializedName("Comment") val comment: String? = null,
    @field:SerializedName("Time") val time: String? = null,
    @field:SerializedName("Latitude") val latitude: Double? = null,
    @field:SerializedName("Longitude") val longitude: Double? = null,
    @field:SerializedName("CityId") val cityId: Int? = null
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(text)
        parcel.writeString(comment)
        parcel.writeString(time)
        // writeValue is used for the nullable numbers so that a missing coordinate or city id
        // comes back as null, not 0.
        parcel.writeValue(latitude)
        parcel.writeValue(longitude)
        parcel.writeValue(cityId)
    }

    companion object CREATOR : Parcelable.Creator<AddressPart> {
        /**
         * Reads three strings, then latitude, longitude and cityId, matching the write order;
         * reordering either side would shift every later field into the wrong slot.
         */
        override fun createFromParcel(parcel: Parcel): AddressPart = AddressPart(
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readValue(Double::class.java.classLoader) as Double?,
            parcel.readValue(Double::class.java.classLoader) as Double?,
            parcel.readValue(Int::class.java.classLoader) as Int?
        )

        override fun newArray(size: Int): Array<AddressPart?> = arrayOfNulls(size)
    }
}
