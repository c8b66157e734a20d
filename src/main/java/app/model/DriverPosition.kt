package app.model

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import R3.b_2

/**
 * The raw bearing is private so callers go through bearingValue. The default "CAR" applies only
 * when the argument is omitted; a null read from the parcel stays null.
 */
data class DriverPosition(
    @field:b_2("Id")
    val id: Long? = null,
    @field:b_2("Lat")
    val latitude: Double = 0.0,
    @field:b_2("Lon")
    val longitude: Double = 0.0,
    @field:b_2("Bearing")
    private val bearing: Double = 0.0,
    @field:b_2("MinZoom")
    val minZoom: Int = 0,
    @field:b_2("CategoryCode")
    val categoryCode: String? = "CAR"
) : Parcelable {

    val idNullable: Long?
        get() = id

    /**
     * Актуальный угол направления, учитывается категорию пассажирского транспорта
     */
    val bearingValue get() = if (isCategoryValid) bearing else 0.0

    fun categoryIcon(context: Context): Int = CategoryUtils.getIcon(context, categoryCode)

    /**
     * When this is false, bearingValue returns 0.0 regardless of the stored bearing.
     */
    val isCategoryValid get() = CategoryUtils.isValid(categoryCode)

    companion object {
        @Suppress("unused")
        @JvmField
        val CREATOR = DriverPositionCreator()
    }

    class DriverPositionCreator : Parcelable.Creator<DriverPosition> {
        override fun createFromParcel(parcel: Parcel): DriverPosition {
            return DriverPosition(parcel)
        }

        override fun newArray(size: Int): Array<DriverPosition?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Read order mirrors writeToParcel: flagged id, latitude, longitude, bearing, minZoom,
     * category.
     */
    private constructor(parcel: Parcel) : this(
        if (parcel.readInt() == 0) null else parcel.readLong(),
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readInt(),
        parcel.readString()
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The flag keeps a null id distinct from 0L after unparcelling.
        if (id == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeLong(id)
        }
        parcel.writeDouble(latitude)
        parcel.writeDouble(longitude)
        // The raw bearing is written, not bearingValue, so an invalid category does not lose it on
        // a round trip.
        parcel.writeDouble(bearing)
        parcel.writeInt(minZoom)
        parcel.writeString(categoryCode)
    }

    override fun toString(): String {
        return "DriverPosition(id=$id, latitude=$latitude, longitude=$longitude, bearing=$bearing, minZoom=$minZoom, categoryCode=$categoryCode)"
    }
}
