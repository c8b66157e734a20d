/*
 * Bundles an optional list of TariffInfo with an optional Carrier so both can travel together as a
 * single Parcelable. The nested objects are written inline through their own writeToParcel rather
 * than as tagged parcelables. Because of that, the creator must call TariffInfo.CREATOR and
 * Carrier.CREATOR directly, in the same order the writer used.
 */
package app.model

import android.os.Parcel
import android.os.Parcelable

class OrderServiceDataset(
    val tariffs: List<TariffInfo>? = null,
    val carrier: Carrier? = null

) : Parcelable {
    override fun describeContents(): Int = 0

    override fun equals(other: Any?): Boolean {
        if (this === other)
            return true

        if (other !is OrderServiceDataset)
            return false

        // Relies on List equality, so two lists holding equal tariffs in the same order compare
        // equal.
        if (tariffs != other.tariffs)
            return false

        if (carrier != other.carrier)
            return false

        return true
    }

    override fun hashCode(): Int {
        var result = tariffs?.hashCode() ?: 0
        result = 31 * result + (carrier?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "OrderServiceDataset(tariffs=$tariffs" +
            ", carrier=$carrier)"
    }

    /**
     * Writes a flag for the list, then its size, then each tariff. For two tariffs the parcel
     * holds 1, 2, tariff A, tariff B, and then the carrier's flag.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (tariffs == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(tariffs.size)

            for (tariff in tariffs) {
                tariff.writeToParcel(parcel, flags)
            }
        }

        if (carrier == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            carrier.writeToParcel(parcel, flags)
        }
    }

    class OrderServiceDatasetCreator: Parcelable.Creator<OrderServiceDataset> {
        /**
         * The list is read before the carrier because it comes first in the parcel. A null list
         * comes back as null, and an empty list comes back as an empty ArrayList, not as null.
         */
        override fun createFromParcel(parcel: Parcel): OrderServiceDataset {
            val tariffs =
                if (parcel.readInt() == 0)
                    null
                else
                    arrayListOf<TariffInfo>().also { tariffList ->
                        repeat (parcel.readInt()) {
                            // Each tariff is read with the creator directly because writeToParcel
                            // wrote it inline with no class tag.
                            tariffList.add(TariffInfo.CREATOR.createFromParcel(parcel))
                        }
                    }

            return OrderServiceDataset(
                tariffs,
                if (parcel.readInt() != 0)
                    Carrier.CREATOR.createFromParcel(parcel)
                else
                    null
            )
        }

        override fun newArray(size: Int): Array<OrderServiceDataset?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OrderServiceDataset> = OrderServiceDatasetCreator()
    }
}
