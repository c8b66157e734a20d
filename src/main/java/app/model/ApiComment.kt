/*
 * A Parcelable title and text pair in which either may be null. Both sides of the parcel handle
 * title first, then text.
 */
package app.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/** A titled text block from the server (price details of a joint trip). */
data class ApiComment(
    @field:SerializedName("Title") val title: String? = null,
    @field:SerializedName("Text") val text: String? = null
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(text)
    }

    companion object CREATOR : Parcelable.Creator<ApiComment> {
        /**
         * The read order must match writeToParcel, or the title and text are swapped.
         */
        override fun createFromParcel(parcel: Parcel): ApiComment = ApiComment(
            parcel.readString(),
            parcel.readString()
        )

        override fun newArray(size: Int): Array<ApiComment?> = arrayOfNulls(size)
    }
}
