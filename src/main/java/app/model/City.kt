/*
 * City record read from JSON by Gson and passed between Android components as a Parcelable. The Id
 * and PlaceId fields also accept the upper-case keys ID and PlaceID. writeToParcel and
 * CityCreator.createFromParcel must handle the same nine fields in the same order. Each nullable
 * coordinate is preceded by an int presence flag. equals, hashCode and toString all cover every
 * field, including the private tariffs and regionId.
 */
package app.model

import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import app.maps.init.GeoUtils
import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so the class can also be built with no arguments; the ints
 * default to -1 and the non-null strings to empty.
 */
class City(
    @SerializedName("DatacenterGuid")
    val datacenterGuid: String? = null,

    @SerializedName("Id", alternate = ["ID"])
    val id: Int = -1,

    @SerializedName("PlaceId", alternate = ["PlaceID"])
    val placeId: Int = -1,

    @SerializedName("Name")
    val name: String = "",

    @SerializedName("Region")
    val region: String = "",

    @SerializedName("Tariffs")
    private val tariffs: String = "",

    @SerializedName("Latitude")
    val lat: Double? = null,

    @SerializedName("Longitude")
    val lon: Double? = null,

    @SerializedName("RegionId")
    private val regionId: Int = -1

) : Parcelable {
    /**
     * Read-only alias that returns id unchanged.
     */
    val cityId: Int get() = id

    override fun describeContents(): Int = 0

    /**
     * Yields null when either coordinate is missing or exactly 0.0. For example, lat=55.7 and
     * lon=0.0 give null, while lat=55.7 and lon=37.6 build a Location through GeoUtils.
     */
    fun toLocation(): Location? =
        if (lat == null || lon == null || lat == 0.0 || lon == 0.0)
            null
        else
            GeoUtils.createLocation(lon, lat)

    /**
     * Two cities are equal only when all nine fields match, so two records with the same id but
     * different names are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other)
            return true

        if (other !is City)
            return false

        if (datacenterGuid != other.datacenterGuid)
            return false

        if (id != other.id)
            return false

        if (placeId != other.placeId)
            return false

        if (name != other.name)
            return false

        if (region != other.region)
            return false

        if (tariffs != other.tariffs)
            return false

        if (lat != other.lat)
            return false

        if (lon != other.lon)
            return false

        if (regionId != other.regionId)
            return false

        return true
    }

    /**
     * Uses the same fields as equals in a fixed order, with 31 as the multiplier; a null field
     * contributes 0.
     */
    override fun hashCode(): Int {
        var result = datacenterGuid?.hashCode() ?: 0
        result = 31 * result + id.hashCode()
        result = 31 * result + placeId.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + region.hashCode()
        result = 31 * result + tariffs.hashCode()
        result = 31 * result + (lat?.hashCode() ?: 0)
        result = 31 * result + (lon?.hashCode() ?: 0)
        result = 31 * result + regionId.hashCode()
        return result
    }

    override fun toString(): String {
        return "City(datacenterGuid=$datacenterGuid" +
            ", id=$id" +
            ", placeId=$placeId" +
            ", name=$name" +
            ", region=$region" +
            ", tariffs=$tariffs" +
            ", lat=$lat" +
            ", lon=$lon" +
            ", regionId=${regionId})"
    }

    /**
     * Writes the fields in declaration order. A coordinate is written as flag 1 followed by the
     * double, or as flag 0 alone, so the reader knows whether a double follows.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(datacenterGuid)
        parcel.writeInt(id)
        parcel.writeInt(placeId)
        parcel.writeString(name)
        parcel.writeString(region)
        parcel.writeString(tariffs)

        if (lat == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeDouble(lat)
        }

        if (lon == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeDouble(lon)
        }

        parcel.writeInt(regionId)
    }

    class CityCreator: Parcelable.Creator<City> {
        /**
         * Reads back in the order writeToParcel writes. The !! on name, region and tariffs throws
         * if the parcel holds a null string in those slots.
         */
        override fun createFromParcel(parcel: Parcel): City = City(
            parcel.readString(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            if (parcel.readInt() != 0)
                parcel.readDouble()
            else
                null,
            if (parcel.readInt() != 0)
                parcel.readDouble()
            else
                null,
            parcel.readInt()
        )

        /**
         * Required by Parcelable.Creator for building typed arrays; every slot starts as null.
         */
        override fun newArray(size: Int): Array<City?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<City> = CityCreator()
    }
}
