/*
 * Holds one country's code, MCC, name and phone formats, filled by Gson from the JSON names in the
 * annotations and passed between Android components as a Parcelable. writeToParcel writes the
 * three strings, then a 0/1 flag for the format list, its size and each format. CREATOR reads them
 * back in the same order, so the two must be changed together.
 */
package app.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class CountryInfo(
    @SerializedName("Code")
    val code: String? = null,

    @SerializedName("MCC")
    val mcc: String? = null,

    @SerializedName("Name")
    var name: String? = null,

    @SerializedName("PhoneFormats")
    val phoneFormats: List<PhoneFormat>? = null
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeString(code)
            writeString(mcc)
            writeString(name)
            // A null list is written as a single 0 and comes back as null, while an empty list is
            // written as 1 and size 0 and comes back empty.
            if (phoneFormats == null) {
                writeInt(0)
            } else {
                writeInt(1)
                val formats = phoneFormats!!
                writeInt(formats.size)
                formats.forEach { it.writeToParcel(this, flags) }
            }
        }
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<CountryInfo> {
            override fun createFromParcel(parcel: Parcel): CountryInfo {
                val code = parcel.readString()
                val mcc = parcel.readString()
                val name = parcel.readString()
                val formats = if (parcel.readInt() == 0) null else {
                    val count = parcel.readInt()
                    ArrayList<PhoneFormat>(count).also { list ->
                        repeat(count) { list.add(PhoneFormat.CREATOR.createFromParcel(parcel)) }
                    }
                }
                return CountryInfo(code, mcc, name, formats)
            }
            override fun newArray(size: Int): Array<CountryInfo?> = arrayOfNulls(size)
        }
    }
}
