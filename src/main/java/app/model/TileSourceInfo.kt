/*
 * Map tile source settings read from JSON through Gson and passed between components as a
 * Parcelable. urlTemplate and maxRenderingZoom may be null; strings go through writeString, and
 * the nullable Int goes through a presence flag. The creator reads in the same order writeToParcel
 * writes, so adding a field means changing both.
 */
package app.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class TileSourceInfo constructor(
    @SerializedName("SourceUriTemplate") val urlTemplate: String?,
    @SerializedName("MaxRenderingZoom") val maxRenderingZoom: Int?,
    @SerializedName("MaxZoom") val maxZoom: Int,
    @SerializedName("MinZoom") val minZoom: Int,
    @SerializedName("TileSize") val tileSize: Int,
    @SerializedName("TilesVersion") val tilesVersion: Long,
    @SerializedName("MapStyleUrl") val mapStyleUrl: String
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(urlTemplate)
        // The one nullable Int is written as 0 alone for null, or as 1 followed by the zoom.
        out.writeInt(if (maxRenderingZoom == null) 0 else { out.writeInt(1); maxRenderingZoom })
        out.writeInt(maxZoom)
        out.writeInt(minZoom)
        out.writeInt(tileSize)
        out.writeLong(tilesVersion)
        out.writeString(mapStyleUrl)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TileSourceInfo?> = TileSourceInfoCreator()
    }

    class TileSourceInfoCreator : Parcelable.Creator<TileSourceInfo?> {
        /**
         * Arguments follow constructor order, which matches the write order: string, flagged zoom,
         * three ints, long, string.
         */
        override fun createFromParcel(parcel: Parcel): TileSourceInfo = TileSourceInfo(
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readLong(),
                parcel.readString())


        override fun newArray(size: Int): Array<TileSourceInfo?> = arrayOfNulls(size)

    }
}
