package debug

import android.os.Parcel
import android.os.Parcelable

/** A debug override of one field: its key (the action name for request fields), value and type. */
data class DebugField(
    var key: String,
    var value: String,
    var type: String,
) : Parcelable {
    val action: String
        get() = key

    /** An override is in force once it has a value. */
    val isEnabled: Boolean
        get() = value.isNotEmpty()

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(key)
        dest.writeString(value)
        dest.writeString(type)
    }

    companion object CREATOR : Parcelable.Creator<DebugField> {
        override fun createFromParcel(source: Parcel): DebugField =
            DebugField(source.readString().orEmpty(), source.readString().orEmpty(), source.readString().orEmpty())

        override fun newArray(size: Int): Array<DebugField?> = arrayOfNulls(size)
    }
}
