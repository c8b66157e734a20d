/*
 * Represents one line of a price breakdown, read from the JSON keys Title, Subtitle and Value, and
 * lets it be passed through an Android Parcel. All three fields are nullable strings, written and
 * read in the order title, subtitle, value, so writeToParcel and PriceDetailsItemCreator must
 * change together. Equality and hashCode compare all three fields by value.
 */
package app.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class PriceDetailsItem(
    @SerializedName("Title")
    val title: String? = null,

    @SerializedName("Subtitle")
    val subtitle: String? = null,

    @SerializedName("Value")
    val value: String? = null,
) : Parcelable {

    /** The line under a single entry: its subtitle. */
    val description: String? get() = subtitle

    /**
     * Returns 0 because the object holds no file descriptors.
     */
    override fun describeContents(): Int = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PriceDetailsItem) return false

        if (title != other.title) return false
        if (subtitle != other.subtitle) return false
        if (value != other.value) return false

        return true
    }

    /**
     * With only title set, the result is title.hashCode() times 961, since the two later steps
     * each multiply by 31 and add 0.
     */
    override fun hashCode(): Int {
        var result = title?.hashCode() ?: 0
        result = 31 * result + (subtitle?.hashCode() ?: 0)
        result = 31 * result + (value?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "PriceDetailsItem(title=$title, subtitle=$subtitle, value=$value)"
    }

    /**
     * writeString takes null, so these strings need no presence flags, unlike the coordinates in
     * Point.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(title)
        out.writeString(subtitle)
        out.writeString(value)
    }

    class PriceDetailsItemCreator : Parcelable.Creator<PriceDetailsItem> {
        override fun createFromParcel(parcel: Parcel) = PriceDetailsItem(
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
        )

        override fun newArray(size: Int): Array<PriceDetailsItem?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PriceDetailsItem> = PriceDetailsItemCreator()
    }
}
