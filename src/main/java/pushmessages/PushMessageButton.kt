/*
 * Gson maps the capitalised JSON keys onto the fields, and the hand-written Parcelable lets the
 * button travel in a Bundle or Intent.
 */
package pushmessages

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/** A button of a push notification: its text, the action type it reports and an optional link. */
data class PushMessageButton(
    @field:SerializedName("Text") val text: String? = null,
    @field:SerializedName("Type") val type: String? = null,
    @field:SerializedName("Url") val url: String? = null
) : Parcelable {
    override fun describeContents(): Int = 0

    /**
     * Writes the three strings in the order createFromParcel reads them back; changing one order
     * without the other swaps fields.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(text)
        parcel.writeString(type)
        parcel.writeString(url)
    }

    companion object CREATOR : Parcelable.Creator<PushMessageButton> {
        override fun createFromParcel(parcel: Parcel): PushMessageButton =
            PushMessageButton(parcel.readString(), parcel.readString(), parcel.readString())

        override fun newArray(size: Int): Array<PushMessageButton?> = arrayOfNulls(size)
    }
}
