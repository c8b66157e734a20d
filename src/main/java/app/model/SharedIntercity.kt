/*
 * Holds the shared intercity flags and trip count as nullable values and carries them between
 * Android components as a Parcelable.
 */
package app.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/** The shared intercity offer of a price calculation: whether it is on, accepted, and how many trips. */
data class SharedIntercity(
    @field:SerializedName("IsEnabled") val isEnabled: Boolean? = null,
    @field:SerializedName("IsAccepted") val isAccepted: Boolean? = null,
    @field:SerializedName("Count") val count: Int? = null
) : Parcelable {
    override fun describeContents(): Int = 0

    /**
     * writeValue tags each value with its type, so a null is written and read back as null rather
     * than as false or 0.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(isEnabled)
        parcel.writeValue(isAccepted)
        parcel.writeValue(count)
    }

    companion object CREATOR : Parcelable.Creator<SharedIntercity> {
        /**
         * Reads in the same order that writeToParcel wrote; reordering either side would silently
         * swap the two booleans.
         */
        override fun createFromParcel(parcel: Parcel): SharedIntercity = SharedIntercity(
            parcel.readValue(Boolean::class.java.classLoader) as Boolean?,
            parcel.readValue(Boolean::class.java.classLoader) as Boolean?,
            parcel.readValue(Int::class.java.classLoader) as Int?
        )

        override fun newArray(size: Int): Array<SharedIntercity?> = arrayOfNulls(size)
    }
}
