/*
 * Holds an error's type, code and description as mutable nullable strings. Gson fills them from
 * lower-case JSON keys, and they are parcelled as three strings in that order.
 */
package app.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class SendCodeLastError(
    @SerializedName("type")
    var type: String? = null,
    @SerializedName("code")
    var code: String? = null,
    @SerializedName("description")
    var description: String? = null
): Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(type)
        out.writeString(code)
        out.writeString(description)
    }

    companion object CREATOR : Parcelable.Creator<SendCodeLastError> {
        override fun createFromParcel(parcel: Parcel): SendCodeLastError {
            // Kotlin evaluates arguments left to right, so these three reads fill type, code and
            // description in the order they were written.
            return SendCodeLastError(parcel.readString(), parcel.readString(), parcel.readString())
        }

        override fun newArray(size: Int): Array<SendCodeLastError?> {
            return arrayOfNulls(size)
        }
    }
}
