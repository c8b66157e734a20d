/*
 * Holds one driver's map position: id, coordinates, bearing, minimum zoom and category code. Gson
 * fills it from capitalized JSON names, and it is sent through Parcels. Bearing stays private and
 * is read through bearingValue, which falls back to 0.0 unless CategoryUtils accepts categoryCode.
 * The same category code also picks the icon.
 */
package app.model

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class DriverPosition(
    @field:SerializedName("Id")
    val id: Long? = null,
    @field:SerializedName("Lat")
    val latitude: Double = 0.0,
    @field:SerializedName("Lon")
    val longitude: Double = 0.0,
    @field:SerializedName("Bearing")
    private val bearing: Double = 0.0,
    @field:SerializedName("MinZoom")
    val minZoom: Int = 0,
    @field:SerializedName("CategoryCode")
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
     * Delegates to categoryIcon, so both return the same icon for the same context and category
     * code.
     */
    fun getCategoryIcon(context: Context): Int = categoryIcon(context)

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
     * Mirrors writeToParcel: a 0 flag gives a null id, otherwise the following long is the id.
     * Bearing is read back raw, so a parcelled copy keeps it even when its category is invalid.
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
        // The id flag comes first so the reader knows whether a long follows it.
        if (id == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeLong(id)
        }
        parcel.writeDouble(latitude)
        parcel.writeDouble(longitude)
        parcel.writeDouble(bearing)
        parcel.writeInt(minZoom)
        parcel.writeString(categoryCode)
    }

    override fun toString(): String {
        return "DriverPosition(id=$id, latitude=$latitude, longitude=$longitude, bearing=$bearing, minZoom=$minZoom, categoryCode=$categoryCode)"
    }
}
