/*
 * Describes a phone number format: masks in which '#' marks a digit slot, a prefix, a type and a
 * regex pair. Gson fills it, and it is passed as a Parcelable. getMaxDigitCount asks
 * countPlaceholders about each mask to find how many digits the longest mask accepts.
 */
package app.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class PhoneFormat(
    @field:SerializedName("Masks")
    val masks: List<String>? = null,
    @field:SerializedName("Prefix")
    val prefix: String? = null,
    @field:SerializedName("Type")
    val type: String? = null, // тип телефона
    @field:SerializedName("RegExp")
    val regExp: String? = null,
    @field:SerializedName("RegExpReplace")
    val regExpReplace: String? = null
) : Parcelable {

    /**
     * Null or empty masks give 0. For the masks "+7 (###) ###-##-##" and "###-##" the counts are
     * 10 and 5, so the result is 10.
     */
    fun getMaxDigitCount(): Int {
        return masks?.maxOfOrNull { countPlaceholders(it) } ?: 0
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "PhoneFormat(masks=$masks, prefix=$prefix, type=$type, regExp=$regExp, regExpReplace=$regExpReplace)"
    }

    /**
     * createStringArrayList reads back what writeStringList wrote, including a null list. The four
     * strings then follow in the order they were written.
     */
    private constructor(parcel: Parcel) : this(
        parcel.createStringArrayList(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeStringList(masks)
        parcel.writeString(prefix)
        parcel.writeString(type)
        parcel.writeString(regExp)
        parcel.writeString(regExpReplace)
    }

    companion object PhoneFormatCompanion {
        @JvmField
        val CREATOR = PhoneFormatCreator()

        private const val PLACEHOLDER = '#'

        /**
         * Принимает строку маски телефона и возвращает количество его [PLACEHOLDER]
         */
        fun countPlaceholders(mask: String): Int {
            // Counts by appending each '#' and taking the final length, so a mask with no '#'
            // gives 0.
            val placeholders = StringBuilder()

            for (char in mask) {
                if (char == PLACEHOLDER) {
                    placeholders.append(char)
                }
            }

            return placeholders.toString().length
        }
    }

    class PhoneFormatCreator : Parcelable.Creator<PhoneFormat> {
        override fun createFromParcel(parcel: Parcel): PhoneFormat {
            return PhoneFormat(parcel)
        }

        override fun newArray(size: Int): Array<PhoneFormat?> {
            return arrayOfNulls(size)
        }
    }

}
