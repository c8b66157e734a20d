/*
 * Carries four optional visibility settings, filled from JSON by their SerializedName keys, with
 * value equality and a Parcelable form. Equality and hashCode both cover all four fields, so two
 * instances holding the same values count as equal and hash alike. writeToParcel and
 * CREATOR.createFromParcel share one layout: the description string first, then, for each nullable
 * value, an int flag (0 for null, 1 for present) followed by the value. Enums go by name, and
 * params goes through VisibleParams' own parcel code.
 */
package app.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class OptionVisibleParams(
    @SerializedName("DisableDescription")
    val disableDescription: String? = null,
    @SerializedName("DefaultVisibleType")
    val defaultVisibleType: VisibilityMode? = null,
    @SerializedName("VisibleType")
    val visibleType: VisibilityMode? = null,
    @SerializedName("Params")
    val params: VisibleParams? = null
) : Parcelable {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OptionVisibleParams) return false

        if (disableDescription != other.disableDescription) return false
        if (defaultVisibleType != other.defaultVisibleType) return false
        if (visibleType != other.visibleType) return false
        if (params != other.params) return false

        return true
    }

    override fun hashCode(): Int {
        var result = disableDescription?.hashCode() ?: 0
        result = 31 * result + (defaultVisibleType?.hashCode() ?: 0)
        result = 31 * result + (visibleType?.hashCode() ?: 0)
        result = 31 * result + (params?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String =
        "OptionVisibleParams(disableDescription=$disableDescription, defaultVisibleType=$defaultVisibleType" +
                ", visibleType=$visibleType, params=$params)"

    override fun describeContents() = 0

    /**
     * The reader consumes fields in exactly this sequence, so adding or moving a field means
     * changing both sides together.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(disableDescription)
        if (defaultVisibleType == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // Writing the name rather than the ordinal keeps stored values stable if
            // VisibilityMode constants are reordered. Renaming a constant makes valueOf throw
            // IllegalArgumentException on read.
            parcel.writeString(defaultVisibleType.name)
        }
        if (visibleType == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeString(visibleType.name)
        }
        if (params == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            params.writeToParcel(parcel, flags)
        }
    }

    companion object CREATOR : Parcelable.Creator<OptionVisibleParams> {
        /**
         * Each readInt consumes the flag written just before a value. A 0 skips the value read and
         * yields null, so the next field starts right after that flag.
         */
        override fun createFromParcel(parcel: Parcel):OptionVisibleParams{
            return OptionVisibleParams(
                disableDescription = parcel.readString(),
                defaultVisibleType = if (parcel.readInt() == 0) null else VisibilityMode.valueOf(parcel.readString()!!),
                visibleType = if (parcel.readInt() == 0) null else VisibilityMode.valueOf(parcel.readString()!!),
                params = if (parcel.readInt() == 0) null else VisibleParams.CREATOR.createFromParcel(parcel),
                )
        }

        override fun newArray(size: Int): Array<OptionVisibleParams?> {
            return arrayOfNulls(size)
        }
    }
}
