/*
 * Carries a button's key, value, type, url and an open-inside flag. Gson fills it from short JSON
 * names, and it is passed between Android components as a Parcelable. writeToParcel and the Parcel
 * constructor must keep the same field order, and CREATOR is how the platform rebuilds an instance
 * from a Parcel.
 */
package app.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Сведения о кнопке для элемента интерфейса
 */
data class DialogButton(
    @field:SerializedName("k") var key: String? = null,
    @field:SerializedName("v") val value: String? = null,
    @field:SerializedName("t") val type: Int? = 0,
    @field:SerializedName("u") val url: String? = null,
    @field:SerializedName("LocalOpenUrlInside") var localOpenUrlInside: Boolean = true
) : Parcelable {

    /**
     * Reads the fields in the order writeToParcel wrote them. For type, a leading 0 means null;
     * otherwise the next int is the value, so 1 followed by 3 restores type 3.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readInt(),
        parcel.readString(),
        parcel.readInt() != 0
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(key)
        parcel.writeString(value)
        if (type == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(type)
        }
        parcel.writeString(url)
        // Stored as 1 or 0; the constructor turns any nonzero int back into true.
        parcel.writeInt(if (localOpenUrlInside) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "DialogButton(key=$key, value=$value, type=$type, url=$url, localOpenUrlInside=$localOpenUrlInside)"
    }

    companion object DialogButtonCompanion {
        @JvmField
        val CREATOR = DialogButtonCreator()
    }

    class DialogButtonCreator : Parcelable.Creator<DialogButton> {
        override fun createFromParcel(parcel: Parcel): DialogButton {
            return DialogButton(parcel)
        }

        override fun newArray(size: Int): Array<DialogButton?> {
            return arrayOfNulls(size)
        }
    }

}
