/*
 * Holds a named geographic point, read from the JSON keys Lat, Lon and Name, and lets it be passed
 * through an Android Parcel. Both coordinates are mutable and nullable. Equality and hashCode
 * cover all three fields, so equal points hash alike. writeToParcel and PointCreator must keep the
 * same layout: a presence flag and a double for each coordinate, then the name.
 */
package app.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

@Suppress("KotlinConstantConditions")
class Point(
    @SerializedName("Lat")
    var lat: Double? = null,

    @SerializedName("Lon")
    var lon: Double? = null,

    @SerializedName("Name")
    var name: String? = null,
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Point) return false

        // Coordinates are compared as objects (Double.equals semantics)
        if ((lat as Any?) != other.lat) return false
        if ((lon as Any?) != other.lon) return false
        if (name != other.name) return false

        return true
    }

    override fun hashCode(): Int {
        var result = lat?.hashCode() ?: 0
        result = 31 * result + (lon?.hashCode() ?: 0)
        result = 31 * result + (name?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "Point(lat=$lat, lon=$lon, name=$name)"
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // A Parcel double cannot carry null, so each coordinate is preceded by a 1 or 0 flag; a
        // null lat writes only the 0 and no double.
        if (lat == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeDouble(lat!!)
        }

        if (lon == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeDouble(lon!!)
        }

        // writeString accepts null, so the name needs no presence flag.
        out.writeString(name)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Point> = PointCreator()
    }

    class PointCreator : Parcelable.Creator<Point> {
        /**
         * The reads run in argument order to match writeToParcel; for example, the values 1, 55.7,
         * 0, "A" give Point(55.7, null, "A").
         */
        override fun createFromParcel(parcel: Parcel) = Point(
            if (parcel.readInt() != 0) parcel.readDouble() else null,
            if (parcel.readInt() != 0) parcel.readDouble() else null,
            parcel.readString(),
        )

        override fun newArray(size: Int): Array<Point?> {
            return arrayOfNulls(size)
        }
    }
}
