/*
 * Live tracking snapshot of an order: driver position and bearing, other drivers' positions, route
 * strings and points, status and vehicle category, read from JSON through Gson and passed on as a
 * Parcelable. Whether the driver is shown and which label text applies both come from
 * CategoryUtils judging categoryCode. writeToParcel and TrackOrderCreator share one field order,
 * and every nullable value or list is preceded by an int flag, so both must change together.
 */
package app.model

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class TrackOrder(var orderId: Long? = null,
                      @SerializedName("DateCoord") val dateCoord: String? = null,
                      @SerializedName("DriverLat") var driverLat: Double? = null,
                      @SerializedName("DriverLon") var driverLon: Double? = null,
                      @SerializedName("DriverBearing") private var driverBearing: Double? = 0.0,
                      @SerializedName("DriversPositions") val driversPositions: List<DriverPosition>? = null,
                      @SerializedName("CalcRoadToStart") val calcRoadToStart: String? = null,
                      @SerializedName("CalcRoad") var calcRoad: String? = null,
                      @SerializedName("Route") val route: List<Point>? = null,
                      @SerializedName("StatusCode") val statusCode: String? = null,
                      @SerializedName("CategoryCode") val categoryCode: String? = "CAR") : Parcelable {

    /**
     * Decided solely by CategoryUtils from categoryCode, which defaults to "CAR"; getDriverBearing
     * relies on it.
     */
    val isDriverVisible: Boolean
        get() = CategoryUtils.instance.isCategoryValid(categoryCode)

    fun getCategoryTextRes(context: Context): Int {
        return CategoryUtils.instance.getTextRes(context, categoryCode)
    }

    // The bearing is reported as zero unless the driver is visible
    fun getDriverBearing() : Double? = if (isDriverVisible) {
                // Stored bearing, which can still be null if null was passed in, deserialized or
                // unparcelled.
                driverBearing
            }
            else {
                0.0
            }

    /**
     * Takes only non-null values, so a null bearing can only arrive through JSON, the constructor
     * or a parcel.
     */
    fun setDriverBearing(bearing : Double) { driverBearing = bearing }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // Mutable properties cannot be smart-cast, so each is copied to a local before the null
        // check and the write.
        val orderId = this.orderId
        if (orderId == null) { out.writeInt(0) } else { out.writeInt(1); out.writeLong(orderId) }
        out.writeString(dateCoord)
        val driverLat = this.driverLat
        if (driverLat == null) { out.writeInt(0) } else { out.writeInt(1); out.writeDouble(driverLat) }
        val driverLon = this.driverLon
        if (driverLon == null) { out.writeInt(0) } else { out.writeInt(1); out.writeDouble(driverLon) }
        val driverBearing = this.driverBearing
        if (driverBearing == null) { out.writeInt(0) } else { out.writeInt(1); out.writeDouble(driverBearing) }
        // List layout: flag 0 for null, otherwise 1, the size, then each element in order; e.g.
        // two positions write 1, 2, then both positions.
        if (driversPositions == null) { out.writeInt(0) } else { out.writeInt(1); out.writeInt(driversPositions.size); driversPositions.forEach { it.writeToParcel(out, flags) } }
        out.writeString(calcRoadToStart)
        out.writeString(calcRoad)
        if (route == null) { out.writeInt(0) } else { out.writeInt(1); out.writeInt(route.size); route.forEach { it.writeToParcel(out, flags) } }
        out.writeString(statusCode)
        out.writeString(categoryCode)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TrackOrder?> = TrackOrderCreator()
    }

    class TrackOrderCreator : Parcelable.Creator<TrackOrder?> {
        /**
         * Each readInt() == 0 consumes the presence flag before its value, and List(n) reads n
         * elements in sequence, so these reads must keep the exact write order.
         */
        override fun createFromParcel(parcel: Parcel): TrackOrder = TrackOrder(
                if (parcel.readInt() == 0) null else parcel.readLong(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readDouble(),
                if (parcel.readInt() == 0) null else parcel.readDouble(),
                if (parcel.readInt() == 0) null else parcel.readDouble(),
                if (parcel.readInt() == 0) null else List(parcel.readInt()) { DriverPosition.CREATOR.createFromParcel(parcel) },
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else List(parcel.readInt()) { Point.CREATOR.createFromParcel(parcel) },
                parcel.readString(),
                parcel.readString()
        )

        override fun newArray(size: Int): Array<TrackOrder?> = arrayOfNulls(size)
    }
}
