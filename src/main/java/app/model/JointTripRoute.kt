/*
 * Models a joint trip's route as a track URL, a list of address points and a list of geometry
 * segments. Gson fills it from JSON, and it can be sent through an Android Parcel. writeToParcel
 * writes the fields in a fixed order, and CREATOR.createFromParcel reads them back in that same
 * order. Each nullable list goes out as a presence flag, then its size, then each element written
 * by that element's own writeToParcel.
 */
package app.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class JointTripRoute(
    @SerializedName("TrackUrl")
    val trackUrl: String? = null,
    @SerializedName("Points")
    val points: List<AddressPart>? = null,
    @SerializedName("Geometry")
    val geometry: List<GeometrySegment>? = null
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        with(out) {
            writeString(trackUrl)
            // A null list writes only the flag 0. A non-null list writes 1, then its size, then
            // its elements. An empty list therefore writes 1 then 0 and comes back as an empty
            // list, not null.
            if (points == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(points.size)
                points.forEach {
                    it.writeToParcel(out, flags);
                }
            }
            if (geometry == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(geometry.size)
                geometry.forEach {
                    it.writeToParcel(out, flags);
                }
            }
        }
    }

    companion object CREATOR : Parcelable.Creator<JointTripRoute> {
        override fun createFromParcel(parcel: Parcel): JointTripRoute {
            val trackUrl = parcel.readString()
            // The first readInt is the presence flag and the readInt inside the range is the
            // element count. Any change to the write order shifts every later read to the wrong
            // offset.
            val points = if (parcel.readInt() == 0) null
            else (0 until parcel.readInt()).map { AddressPart.CREATOR.createFromParcel(parcel) }
            val geometry = if (parcel.readInt() == 0) null
            else (0 until parcel.readInt()).map { GeometrySegment.CREATOR.createFromParcel(parcel) }
            return JointTripRoute(
                trackUrl,
                points,
                geometry
            )
        }

        override fun newArray(size: Int): Array<JointTripRoute?> {
            return arrayOfNulls(size)
        }
    }
}
