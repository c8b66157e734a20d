/*
 * Per-trip options holding several optional timestamps, a driver-set minutes limit, payment data
 * and a feed time multiplier, passed as a Parcelable. effectiveTime combines the three timestamps
 * through UiUtils.helpers.correctServerTime. writeToParcel and the creator must keep the same
 * six-field order. Each nullable number is preceded by an int flag, while paymentData is written
 * as a bare nullable string.
 */
package app.model

import android.os.Parcel
import android.os.Parcelable
import app.notification.UiUtils

/**
 * The two private timestamps are read only by equals, hashCode, toString, the parcel code and
 * effectiveTime.
 */
class TripExternalOptions(
    private val helloReceiveTime: Long? = null,
    private val serverTimestamp: Long? = null,
    val minutesLimitForDriverSet: Int? = null,
    var paymentData: String? = null,
    var overrideTimestamp: Long? = null,
    val feedTimeMultiplier: Double? = null

) : Parcelable {
    override fun describeContents(): Int = 0

    /**
     * Equality covers all six fields, including the private timestamps.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other)
            return true

        if (other !is TripExternalOptions)
            return false

        if (helloReceiveTime != other.helloReceiveTime)
            return false

        if (serverTimestamp != other.serverTimestamp)
            return false

        if (minutesLimitForDriverSet != other.minutesLimitForDriverSet)
            return false

        if (paymentData != other.paymentData)
            return false

        if (overrideTimestamp != other.overrideTimestamp)
            return false

        if (feedTimeMultiplier != other.feedTimeMultiplier)
            return false

        return true
    }

    override fun hashCode(): Int {
        var result: Int = helloReceiveTime?.hashCode() ?: 0
        result = 31 * result + (serverTimestamp?.hashCode() ?: 0)
        result = 31 * result + (minutesLimitForDriverSet?.hashCode() ?: 0)
        result = 31 * result + (paymentData?.hashCode() ?: 0)
        result = 31 * result + (overrideTimestamp?.hashCode() ?: 0)
        result = 31 * result + (feedTimeMultiplier?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "TripExternalOptions(helloReceiveTime=$helloReceiveTime" +
            ", serverTimestamp=$serverTimestamp" +
            ", minutesLimitForDriverSet=$minutesLimitForDriverSet" +
            ", paymentData=$paymentData" +
            ", overrideTimestamp=$overrideTimestamp" +
            ", feedTimeMultiplier=$feedTimeMultiplier)"
    }

    /**
     * Each nullable number is written as flag 0 alone, or as flag 1 followed by a long, int or
     * double of the matching type.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (helloReceiveTime == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeLong(helloReceiveTime)
        }

        if (serverTimestamp == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeLong(serverTimestamp)
        }

        if (minutesLimitForDriverSet == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(minutesLimitForDriverSet)
        }

        // No flag is needed here, because writeString stores null itself and readString returns
        // it.
        parcel.writeString(paymentData)

        if (overrideTimestamp == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // !! is required because var properties cannot be smart-cast after the null check.
            parcel.writeLong(overrideTimestamp!!)
        }

        if (feedTimeMultiplier == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeDouble(feedTimeMultiplier!!)
        }
    }

    class TripExternalOptionsCreator: Parcelable.Creator<TripExternalOptions> {
        /**
         * Arguments are read in the same order writeToParcel writes them: hello time, server time,
         * minutes limit, payment data, override time, multiplier.
         */
        override fun createFromParcel(parcel: Parcel): TripExternalOptions = TripExternalOptions(
            if (parcel.readInt() != 0)
                parcel.readLong()
            else
                null,
            if (parcel.readInt() != 0)
                parcel.readLong()
            else
                null,
            if (parcel.readInt() != 0)
                parcel.readInt()
            else
                null,
            parcel.readString(),
            if (parcel.readInt() != 0)
                parcel.readLong()
            else
                null,
            if (parcel.readInt() != 0)
                parcel.readDouble()
            else
                null
        )

        override fun newArray(size: Int): Array<TripExternalOptions?> = arrayOfNulls(size)
    }

    /**
     * Computed again on every read. Missing hello-receive and server timestamps are passed as 0L,
     * while overrideTimestamp is passed through and may be null.
     */
    val effectiveTime: Long
        get() = UiUtils.helpers.correctServerTime(
            helloReceiveTime ?: 0L,
            serverTimestamp ?: 0L,
            overrideTimestamp
        )

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TripExternalOptions> = TripExternalOptionsCreator()
    }
}
