/*
 * Holds one joint-trip search result: id, short client info, address points, price details, free
 * seats and a start date string. Gson fills it from JSON. Parcelling puts an int flag of 0 or 1
 * before each nullable non-string field, and lists also carry their size. Nested objects are
 * written and read by their own writeToParcel and CREATOR. createFromParcel must read the fields
 * in exactly the order writeToParcel writes them.
 */
package app.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class SearchResultJointTrip(
    @SerializedName("Id")
    val id: Long? = null,
    @SerializedName("ClientInfoShort")
    val clientInfo: ShortClientInfo? = null,
    @SerializedName("Points")
    val points: List<AddressPart>? = null,
    @SerializedName("PriceDetails", alternate = ["PriceBySeat"])
    val priceDetails: ApiComment? = null,
    @SerializedName("FreeSeats")
    val freeSeats: Int? = null,
    @SerializedName("StartDateTimeString")
    val dateString: String? = null
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // For example, id 42 writes 1 then the long 42, while a null id writes only 0. The reader
        // then reads a long only after it sees a 1.
        if (id == null) {
            out.writeInt(0);
        } else {
            out.writeInt(1);
            out.writeLong(id);
        }
        if (clientInfo == null) {
            out.writeInt(0);
        } else {
            out.writeInt(1)
            clientInfo.writeToParcel(out, flags)
        }
        if (points == null) {
            out.writeInt(0);
        } else {
            out.writeInt(1);
            out.writeInt(points.size);
            points.forEach {
                it.writeToParcel(out, flags)
            }
        }
        if (priceDetails == null) {
            out.writeInt(0);
        } else {
            out.writeInt(1);
            priceDetails.writeToParcel(out, flags)
        }
        // The flag keeps a null seat count apart from a real zero: null writes just 0, while zero
        // seats writes 1 then 0.
        if (freeSeats == null) {
            out.writeInt(0);
        } else {
            out.writeInt(1);
            out.writeInt(freeSeats);
        }
        // The date string has no flag because writeString records a null itself and readString
        // returns it.
        out.writeString(dateString)
    }

    companion object CREATOR : Parcelable.Creator<SearchResultJointTrip> {
        override fun createFromParcel(parcel: Parcel): SearchResultJointTrip {
            val id = if (parcel.readInt() == 0) null else parcel.readLong()
            val clientInfo =
                if (parcel.readInt() == 0) null else ShortClientInfo.CREATOR.createFromParcel(
                    parcel
                )
            // The first readInt is the presence flag and the second is the element count. The
            // count is read only when the flag is not 0.
            val points =
                if (parcel.readInt() == 0) null else (0 until parcel.readInt()).map {
                    AddressPart.CREATOR.createFromParcel(
                        parcel
                    )
                }
            val priceDetails =
                if (parcel.readInt() == 0) null else ApiComment.CREATOR.createFromParcel(parcel)
            val freeSeats = if (parcel.readInt() == 0) null else parcel.readInt()
            // This must stay the last read, matching the last write in writeToParcel.
            val dateString = parcel.readString()
            return SearchResultJointTrip(
                id,
                clientInfo,
                points,
                priceDetails,
                freeSeats,
                dateString
            )
        }

        override fun newArray(size: Int): Array<SearchResultJointTrip?> {
            return arrayOfNulls(size)
        }
    }
}
