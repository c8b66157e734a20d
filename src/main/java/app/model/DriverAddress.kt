package app.model

import android.os.Parcel
import android.os.Parcelable

/**
 * A service point of the route: where the driver goes that is not a street address (a terminal,
 * "order without address"). It keeps its title and, when known, its id and coordinates.
 */
data class DriverAddress @JvmOverloads constructor(
    val title: String?,
    val id: Long? = null,
    val latitude: Double? = null,
    val longitude: Double? = null
) : Parcelable {

    /** Neither a title, an id nor coordinates: nothing the driver could be sent to. */
    val isEmpty: Boolean get() = title.isNullOrEmpty() && id == null && latitude == null && longitude == null

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeValue(id)
        dest.writeValue(latitude)
        dest.writeValue(longitude)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<DriverAddress> {
        override fun createFromParcel(source: Parcel): DriverAddress = DriverAddress(
            source.readString(),
            source.readValue(Long::class.java.classLoader) as Long?,
            source.readValue(Double::class.java.classLoader) as Double?,
            source.readValue(Double::class.java.classLoader) as Double?
        )

        override fun newArray(size: Int): Array<DriverAddress?> = arrayOfNulls(size)
    }
}

/** The order's service points are driver addresses. */
typealias ServiceRoutePoint = DriverAddress
