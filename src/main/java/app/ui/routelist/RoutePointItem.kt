package app.ui.routelist

import android.os.Parcel
import android.os.Parcelable
import app.model.RoutePoint

/**
 * A row of the route list: the point (empty when not chosen yet) and what the row allows.
 * [isFlagged] marks a point that needs the user's attention (for example a meeting point to
 * specify).
 */
class RoutePointItem @JvmOverloads constructor(
    val meta: String? = null,
    private val routePoint: RoutePoint? = null,
    private val removable: Boolean = false,
    private val addable: Boolean = false,
    private val loading: Boolean = false,
    private val visible: Boolean = true,
    val isFlagged: Boolean = false
) : Parcelable {

    fun point(): RoutePoint = routePoint ?: RoutePoint()

    /** The chosen point, null while none is chosen. */
    val address: RoutePoint? get() = routePoint

    fun canRemove(): Boolean = removable

    fun canAdd(): Boolean = addable

    fun isLoading(): Boolean = loading

    fun isVisible(): Boolean = visible

    /** Whether the row takes taps; set by the screen and not kept in the parcel. */
    var isEnabled: Boolean = true

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(meta)
        dest.writeParcelable(routePoint, flags)
        dest.writeInt(if (removable) 1 else 0)
        dest.writeInt(if (addable) 1 else 0)
        dest.writeInt(if (loading) 1 else 0)
        dest.writeInt(if (visible) 1 else 0)
        dest.writeInt(if (isFlagged) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<RoutePointItem> {
        override fun createFromParcel(source: Parcel): RoutePointItem = RoutePointItem(
            source.readString(),
            source.readParcelable(RoutePoint::class.java.classLoader),
            source.readInt() == 1,
            source.readInt() == 1,
            source.readInt() == 1,
            source.readInt() == 1,
            source.readInt() == 1
        )

        override fun newArray(size: Int): Array<RoutePointItem?> = arrayOfNulls(size)
    }
}
