/*
 * Mutable position with an optional radius, serialized by Gson under the keys lat, lon and radius,
 * and passed between components as a Parcelable. fromLocation builds one from an Android Location.
 * writeToParcel and the creator each handle three flag-and-double pairs in the same order.
 */
package app.model

import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class ClientCoordinate(
    @SerializedName("lat")
    var latitude: Double? = null,

    @SerializedName("lon")
    var longitude: Double? = null,

    @SerializedName("radius")
    var radius: Double? = null

) : Parcelable {
    override fun describeContents(): Int = 0

    /**
     * Compares all three nullable fields, so a null radius does not equal a radius of 0.0.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other)
            return true

        if (other !is ClientCoordinate)
            return false

        if (latitude != other.latitude)
            return false

        if (longitude != other.longitude)
            return false

        if (radius != other.radius)
            return false

        return true
    }

    /**
     * A null field contributes 0 to the hash, matching how equals treats it.
     */
    override fun hashCode(): Int {
        var result: Int = latitude?.hashCode() ?: 0
        result = 31 * result + (longitude?.hashCode() ?: 0)
        result = 31 * result + (radius?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "ClientCoordinate(latitude=$latitude" +
            ", longitude=$longitude" +
            ", radius=$radius)"
    }

    /**
     * Each field is written as an int flag, then the double only when the flag is 1. The !! is
     * needed because var properties cannot be smart-cast after the null check.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (latitude == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeDouble(latitude!!)
        }

        if (longitude == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeDouble(longitude!!)
        }

        if (radius == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeDouble(radius!!)
        }
    }

    class ClientCoordinateCreator: Parcelable.Creator<ClientCoordinate> {
        /**
         * Each argument reads a flag and reads a double only when the flag is nonzero, in the
         * latitude, longitude, radius order that writeToParcel uses.
         */
        override fun createFromParcel(parcel: Parcel): ClientCoordinate = ClientCoordinate(
            if (parcel.readInt() != 0)
                parcel.readDouble()
            else
                null,
            if (parcel.readInt() != 0)
                parcel.readDouble()
            else
                null,
            if (parcel.readInt() != 0)
                parcel.readDouble()
            else
                null
        )

        override fun newArray(size: Int): Array<ClientCoordinate?> = arrayOfNulls(size)
    }

    companion object {
        /**
         * Returns null for a null location. Otherwise the float accuracy is widened to a Double
         * and used as the radius, so an accuracy of 12.5f gives a radius of 12.5.
         */
        fun fromLocation(location: Location?): ClientCoordinate? {
            if (location == null)
                return null

            return ClientCoordinate().also {
                it.latitude = location.latitude
                it.longitude = location.longitude
                it.radius = location.accuracy.toDouble()
            }
        }

        @JvmField
        val CREATOR: Parcelable.Creator<ClientCoordinate> = ClientCoordinateCreator()
    }
}
