/*
 * Configures a route-editing panel and lets it be written to an Android Parcel. The drag and
 * remove predicates go into the Parcel as Serializable objects, so any function passed in must
 * itself be Serializable or the cast fails. The defaults are singletons that allow every point.
 * CREATOR rebuilds an instance by reading the fields in the order writeToParcel wrote them.
 */
package app.model

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

data class EditRoutePanelConfig(
    val placeId: Int? = null,
    val allowDragPoint: (Int) -> Boolean = AlwaysAllowDragPoint,
    val allowRemovePoint: (Int) -> Boolean = AlwaysAllowRemovePoint,
    val allowAddPoint: Boolean = true,
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        // A 0 or 1 flag comes first because writeInt cannot carry null; the reader checks the same
        // flag before reading the id.
        if (placeId == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(placeId)
        }
        out.writeSerializable(allowDragPoint as Serializable)
        out.writeSerializable(allowRemovePoint as Serializable)
        // The boolean goes out as 1 or 0, and the reader treats any nonzero value as true.
        out.writeInt(if (allowAddPoint) 1 else 0)
    }

    // Serializable, so that the default can be written to a Parcel
    private object AlwaysAllowDragPoint : (Int) -> Boolean, Serializable {
        override fun invoke(point: Int): Boolean = true
    }

    private object AlwaysAllowRemovePoint : (Int) -> Boolean, Serializable {
        override fun invoke(point: Int): Boolean = true
    }

    class EditRoutePanelConfigCreator : Parcelable.Creator<EditRoutePanelConfig> {
        /**
         * Arguments are evaluated left to right, so the reads follow the write order: flag,
         * optional id, two predicates, then the add flag.
         */
        override fun createFromParcel(parcel: Parcel) = EditRoutePanelConfig(
            if (parcel.readInt() == 0) null else parcel.readInt(),
            parcel.readSerializable() as ((Int) -> Boolean),
            parcel.readSerializable() as ((Int) -> Boolean),
            parcel.readInt() != 0,
        )

        override fun newArray(size: Int): Array<EditRoutePanelConfig?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<EditRoutePanelConfig> = EditRoutePanelConfigCreator()
    }
}
