package braritix

import android.os.Parcel
import android.os.Parcelable

/** Which screen opened the meeting points panel: the order being made, a trip, or a favourite. */
sealed class BrariTixSource : Parcelable {
    object Order : BrariTixSource()

    data class Trip(val tripId: Long) : BrariTixSource()

    object Default : BrariTixSource()

    /** Named sources for callers that pick one by kind. */
    object Type {
        val DEFAULT: BrariTixSource get() = Default
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        when (this) {
            Order -> dest.writeInt(0)
            is Trip -> {
                dest.writeInt(1)
                dest.writeLong(tripId)
            }
            Default -> dest.writeInt(2)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BrariTixSource> = object : Parcelable.Creator<BrariTixSource> {
            override fun createFromParcel(source: Parcel): BrariTixSource = when (source.readInt()) {
                0 -> Order
                1 -> Trip(source.readLong())
                else -> Default
            }

            override fun newArray(size: Int): Array<BrariTixSource?> = arrayOfNulls(size)
        }
    }
}
