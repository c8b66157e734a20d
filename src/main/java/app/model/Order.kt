/*
 * Carries a trip record that Gson fills from JSON keys, also used as a message with roles, title,
 * author name and date string kept in body properties. Parcelable lets it pass between Android
 * components. writeToParcel and the Parcel constructor must handle the seven constructor fields
 * first, then the five body fields, in one shared order. Each nullable number or Boolean is
 * preceded by an int flag, where 0 means null.
 */
package app.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * As a data class, equals, hashCode and copy cover only these seven constructor properties, so two
 * orders differing only in title or roles compare equal.
 */
data class Order(
    @SerializedName("OrderId") var rideId: Long? = null,
    @SerializedName("RouteEx") var routeEx: ArrayList<RoutePoint>? = null,
    @SerializedName("DateEx") var dateEx: String? = null,
    @SerializedName("Status") var status: String? = null,
    @SerializedName("Closed") var closed: Boolean? = false,
    @SerializedName("WaitingDeadline") var deadlineTimeStamp: Long? = 0L,
    @SerializedName("Rating") var rating: String? = null
) : Note(), Parcelable {

    /**
     * A route is read as a flag, then a count, then that many points through RoutePoint.CREATOR;
     * for two points the stream holds 1, 2 and two point records.
     */
    constructor(parcel: Parcel) : this(
        if (parcel.readInt() == 0) null else parcel.readLong(),
        if (parcel.readInt() == 0) null else parcel.readInt().let { size ->
            ArrayList<RoutePoint>(size).apply { repeat(size) { add(RoutePoint.CREATOR.createFromParcel(parcel)) } }
        },
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readInt() != 0,
        if (parcel.readInt() == 0) null else parcel.readLong(),
        parcel.readString()
    ) {
        // This body runs after the property initializers have set these fields to null, so the
        // values read here are kept.
        senderRoleValue = if (parcel.readInt() == 0) null else parcel.readInt()
        receiverRole = if (parcel.readInt() == 0) null else parcel.readInt()
        title = parcel.readString()
        nameValue = parcel.readString()
        dateString = parcel.readString()
    }

    // A support ticket's message is sent in the same shape: who wrote it (0 = the client, else
    // support; a receiver role marks a staff answer), its title and author name, and the attached trip.
    @SerializedName("SenderRole") private var senderRoleValue: Int? = null
    @SerializedName("ReceiverRole") var receiverRole: Int? = null
    @SerializedName("Title") var title: String? = null
    @SerializedName("Name") private var nameValue: String? = null
    @SerializedName("DateString") var dateString: String? = null

    /** Who wrote the message; without a role, the note's type (0 = the client). */
    val senderRole: Int? get() = senderRoleValue ?: getType()

    /** The author's name; without one, the note's author. */
    val name: String? get() = nameValue ?: getAuthor()

    /** The trip the message is attached to. */
    val orderId: Long? get() = rideId

    override fun toString(): String { return "$dateEx $rideId" }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Example: rideId 42 writes 1 then 42; null writes only 0, which the reader turns back
        // into null.
        if (rideId == null) { parcel.writeInt(0) } else { parcel.writeInt(1); parcel.writeLong(rideId!!) }
        if (routeEx == null) { parcel.writeInt(0) } else {
            parcel.writeInt(1); parcel.writeInt(routeEx!!.size)
            for (point in routeEx!!) { point.writeToParcel(parcel, flags) }
        }
        parcel.writeString(dateEx)
        parcel.writeString(status)
        // false writes 1, 0; true writes 1, 1; null writes only 0.
        if (closed == null) { parcel.writeInt(0) } else { parcel.writeInt(1); parcel.writeInt(if(closed == true) 1 else 0) }
        if (deadlineTimeStamp == null) { parcel.writeInt(0) } else { parcel.writeInt(1); parcel.writeLong(deadlineTimeStamp!!) }
        parcel.writeString(rating)
        if (senderRoleValue == null) { parcel.writeInt(0) } else { parcel.writeInt(1); parcel.writeInt(senderRoleValue!!) }
        if (receiverRole == null) { parcel.writeInt(0) } else { parcel.writeInt(1); parcel.writeInt(receiverRole!!) }
        parcel.writeString(title)
        parcel.writeString(nameValue)
        parcel.writeString(dateString)
    }

    override fun describeContents(): Int { return 0 }

    /**
     * Naming the companion CREATOR yields the static CREATOR field that Android's Parcelable
     * lookup requires.
     */
    companion object CREATOR : Parcelable.Creator<Order> {
        override fun createFromParcel(parcel: Parcel): Order { return Order(parcel) }
        override fun newArray(size: Int): Array<Order?> { return arrayOfNulls(size) }
    }
}
