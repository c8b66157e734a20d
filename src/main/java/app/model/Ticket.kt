/*
 * Holds a support ticket that Gson fills from JSON keys, and is Parcelable so it can pass between
 * Android components. It can also be built from a KeyValue that supplies only its incident type.
 * The Parcel constructor reads fields in the order writeToParcel writes them, which is declaration
 * order. Each nullable number or Boolean is preceded by an int flag, where 0 means null.
 */
package app.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor; Gson uses it,
 * and keys missing from the JSON keep these defaults of 0, -1 or null.
 */
data class Ticket(
    @SerializedName("ID") var id: Long? = null,
    @SerializedName("v") var baseId: Int? = 0,
    @SerializedName("Status") var status: String? = null,
    @SerializedName("Date") var date: String? = null,
    @SerializedName("BaseIdTarget") var baseIdTarget: Int? = 0,
    @SerializedName("GroupIdTarget") var groupIdTarget: Int? = 0,
    @SerializedName("Phone") var phone: String? = null,
    @SerializedName("NoteTypeId") var noteTypeId: Int? = 0,
    @SerializedName("NoteType") var noteType: String? = null,
    @SerializedName("SendTicket") var text: String? = null,
    @SerializedName("Answers") var answers: String? = null,
    @SerializedName("NewMessagesExist") var newMessagesExist: Int? = -1,
    /** Whether the client may rate the answer (a closed ticket not rated yet). */
    @SerializedName("RateTicket") var rateTicket: Boolean? = null
) : Parcelable {
    /**
     * Exact, case-sensitive match; with the constant on the left, a null status gives false.
     */
    @Suppress("UNUSED")
    fun isClosed() = "CLOSED" == status

    /**
     * Создаёт обращение с типом инцидента из [ticketType]; ошибка разбора ключа игнорируется
     * */
    constructor(ticketType: KeyValue?) : this() {
        // A null argument leaves every default in place.
        ticketType?.let {
            try {
                // A null key fails the !! and a non-numeric one fails toInt; either way noteTypeId
                // stays 0 while noteType is still set, so key "7" gives 7 and key "x" gives 0.
                noteTypeId = it.key!!.toInt()
            } catch (_:Throwable) {}
            noteType = it.value
        }
    }

    constructor(parcel: Parcel) : this(
        if (parcel.readInt() == 0) null else parcel.readLong(),
        if (parcel.readInt() == 0) null else parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readInt(),
        if (parcel.readInt() == 0) null else parcel.readInt(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readInt(),
        if (parcel.readInt() == 0) null else parcel.readInt() != 0,
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (id == null) { parcel.writeInt(0) } else { parcel.writeInt(1); parcel.writeLong(id!!) }
        if (baseId == null) { parcel.writeInt(0) } else { parcel.writeInt(1); parcel.writeInt(baseId!!) }
        parcel.writeString(status)
        parcel.writeString(date)
        if (baseIdTarget == null) { parcel.writeInt(0) } else { parcel.writeInt(1); parcel.writeInt(baseIdTarget!!) }
        if (groupIdTarget == null) { parcel.writeInt(0) } else { parcel.writeInt(1); parcel.writeInt(groupIdTarget!!) }
        parcel.writeString(phone)
        if (noteTypeId == null) { parcel.writeInt(0) } else { parcel.writeInt(1); parcel.writeInt(noteTypeId!!) }
        parcel.writeString(noteType)
        parcel.writeString(text)
        parcel.writeString(answers)
        if (newMessagesExist == null) { parcel.writeInt(0) } else { parcel.writeInt(1); parcel.writeInt(newMessagesExist!!) }
        // true writes 1, 1; false writes 1, 0; null writes only 0.
        if (rateTicket == null) { parcel.writeInt(0) } else { parcel.writeInt(1); parcel.writeInt(if (rateTicket!!) 1 else 0) }
    }

    override fun describeContents(): Int { return 0 }

    /**
     * Naming the companion CREATOR yields the static CREATOR field that Android's Parcelable
     * lookup requires.
     */
    companion object CREATOR : Parcelable.Creator<Ticket> {
        override fun createFromParcel(parcel: Parcel): Ticket { return Ticket(parcel) }

        override fun newArray(size: Int): Array<Ticket?> { return arrayOfNulls(size) }
    }
}
