/*
 * Extends KeyValue and exposes its key and value as header and body. Only feedTime is written to
 * the parcel, so CREATOR restores feedTime alone and leaves key and value at their defaults.
 */
package app.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class TariffCalculateResponse(
        @SerializedName("feedTime")
        val feedTime: String? = null
) : KeyValue() {
    val header: String? get() = key
    val body: String? get() = value

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(feedTime)
    }

    companion object CREATOR : Parcelable.Creator<TariffCalculateResponse> {
        override fun createFromParcel(parcel: Parcel): TariffCalculateResponse {
            return TariffCalculateResponse(parcel.readString())
        }

        override fun newArray(size: Int): Array<TariffCalculateResponse?> {
            return arrayOfNulls(size)
        }
    }
}
