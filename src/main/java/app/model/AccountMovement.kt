/*
 * Carries one account movement (sum, bonus sum, description and spending flag) parsed by Gson and
 * passed between Android components as a Parcelable. writeToParcel and
 * AccountMovementCreator.createFromParcel must agree on field order: three strings, then a
 * presence int, then the flag int only when the flag is present. The companion's CREATOR field is
 * what the framework looks up to rebuild instances.
 */
package app.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class AccountMovement(
        @SerializedName("BonusSum") val bonusSum: String? = null,
        @SerializedName("Sum") val sum: String? = null,
        @SerializedName("Description") val description: String? = null,
        @SerializedName("Spending") val spending: Boolean? = false
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeString(bonusSum)
            writeString(sum)
            writeString(description)
            // Writes 1 when spending is set and 0 when it is null, so the reader knows whether a
            // second int follows; false is written as 1 then 0.
            writeInt(if (spending == null) 0 else 1)
            spending?.let {
                writeInt(if (it) 1 else 0)
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AccountMovement) return false

        if (bonusSum != other.bonusSum) return false
        if (sum != other.sum) return false
        if (description != other.description) return false
        if (spending != other.spending) return false

        return true
    }

    override fun hashCode(): Int {
        var result = bonusSum?.hashCode() ?: 0
        result = 31 * result + (sum?.hashCode() ?: 0)
        result = 31 * result + (description?.hashCode() ?: 0)
        result = 31 * result + (spending?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "AccountMovement(bonusSum=$bonusSum, sum=$sum, description=$description, spending=$spending)"
    }

    class AccountMovementCreator : Parcelable.Creator<AccountMovement> {
        /**
         * Kotlin evaluates the arguments left to right, so the reads follow the write order. A
         * presence value of 0 yields null and skips the flag read, matching writeToParcel.
         */
        override fun createFromParcel(source: Parcel): AccountMovement =
                AccountMovement(
                        source.readString(),
                        source.readString(),
                        source.readString(),
                        if (source.readInt() == 0) null else source.readInt() != 0
                )

        override fun newArray(size: Int) = arrayOfNulls<AccountMovement?>(size)
    }

    companion object {
        @JvmField
        val CREATOR = AccountMovementCreator()
    }
}
