/*
 * Holds one coloured stretch of a drawn route as Gson reads it, so it can travel in Android
 * parcels.
 */
package app.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/** A stretch of a joint trip's drawn route (encoded polyline) and its colour. */
data class GeometrySegment(
    @field:SerializedName("Polyline") val polyline: String? = null,
    @field:SerializedName("Color") val color: String? = null
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Writes polyline and then color. createFromParcel reads them back positionally in the
        // same order, so the two must stay aligned.
        parcel.writeString(polyline)
        parcel.writeString(color)
    }

    companion object CREATOR : Parcelable.Creator<GeometrySegment> {
        override fun createFromParcel(parcel: Parcel): GeometrySegment = GeometrySegment(
            parcel.readString(),
            parcel.readString()
        )

        override fun newArray(size: Int): Array<GeometrySegment?> = arrayOfNulls(size)
    }
}
