/*
 * Holds a nullable string key and value. Gson accepts three JSON names for each of them, and the
 * pair goes through a Parcel as two strings, key first.
 */
package app.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

open class KeyValue(
    @SerializedName(value = "key", alternate = ["k", "Key"])
    var key: String? = null,
    @SerializedName(value = "value", alternate = ["v", "Value"])
    var value: String? = null
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other)
            return true
        // Comparing javaClass instead of using an is check means an instance of a subclass never
        // equals a plain KeyValue, even when key and value match.
        if (javaClass != other?.javaClass)
            return false

        other as KeyValue

        if (key != other.key)
            return false
        if (value != other.value)
            return false

        return true
    }

    override fun hashCode(): Int {
        // A null field counts as 0, so two pairs that are equal by equals always get the same
        // hash.
        var result = key?.hashCode() ?: 0
        result = 31 * result + (value?.hashCode() ?: 0)
        return result
    }

    /**
     * Only the value is printed, so a null value prints as the text null and the key never shows.
     */
    override fun toString(): String {
        return String.format("%s", value)
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(key)
        out.writeString(value)
    }

    companion object CREATOR : Parcelable.Creator<KeyValue> {
        override fun createFromParcel(parcel: Parcel): KeyValue {
            return KeyValue(parcel.readString(), parcel.readString())
        }

        override fun newArray(size: Int): Array<KeyValue?> {
            return arrayOfNulls(size)
        }
    }
}
