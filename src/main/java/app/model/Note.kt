/*
 * Models a note read from JSON, with Gson mapping the server keys onto the constructor properties,
 * and moves it between Android components as a Parcelable. The author property accepts either of
 * two JSON keys. Nullable numbers are written as a 0/1 presence flag followed by the value only
 * when present. createFromParcel reads the same eight values in the same order, so the two sides
 * must change together.
 */
package app.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

open class Note(
        @SerializedName("ID")
        private var id: Long? = 0,
        @SerializedName("NoteId")
        private var noteId: Int? = 0,
        @SerializedName("User")
        private var user: String? = null,
        @SerializedName("Date")
        private var date: String? = null,
        @SerializedName(value = "DriverName", alternate = ["UserName"])
        private var author: String? = null,
        @SerializedName("Text")
        private var text: String? = null,
        @SerializedName("Type")
        private var type: Int? = 0,
        @SerializedName("IsRead")
        private var isRead: Int? = -1
) : Parcelable {
    fun getAuthor() = author

    fun getDate() = date

    fun getId() = id

    fun getText() = text

    fun getType() = type

    fun getIsRead() = isRead

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A null id writes only 0; an id of 5 writes 1 and then 5L, and the reader checks the flag
        // before reading a long.
        parcel.writeInt(if (id == null) 0 else 1)
        id?.also(parcel::writeLong)

        parcel.writeInt(if (noteId == null) 0 else 1)
        noteId?.also(parcel::writeInt)

        // Strings need no flag because Parcel.writeString and readString carry null themselves.
        parcel.writeString(user)
        parcel.writeString(date)
        parcel.writeString(author)
        parcel.writeString(text)
        parcel.writeInt(if (type == null) 0 else 1)
        type?.also { parcel.writeInt(it) }

        parcel.writeInt(if (isRead == null) 0 else 1)
        isRead?.also { parcel.writeInt(it) }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR exposes it as the static CREATOR field that Android looks up
     * when unparcelling.
     */
    companion object CREATOR : Parcelable.Creator<Note> {
        override fun createFromParcel(parcel: Parcel): Note {
            // Arguments are read in write order, and that order matches the constructor's
            // parameter order.
            return Note(
                    if (parcel.readInt() == 0) null else parcel.readLong(),
                    if (parcel.readInt() == 0) null else parcel.readInt(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else parcel.readInt(),
                    if (parcel.readInt() == 0) null else parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<Note?> {
            return arrayOfNulls(size)
        }
    }
}
