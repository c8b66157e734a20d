/*
 * Describes one way of sending a code: optional default and visible flags, a delivery channel and
 * a display name. Gson maps the channel's JSON text through the @SerializedName on each enum
 * constant. In the parcel, each Boolean becomes a presence flag then 0 or 1, and the channel
 * becomes its constant name.
 */
package app.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class SendCodeType(
    @SerializedName("IsDefault")
    val isDefault: Boolean? = null,
    @SerializedName("IsVisible")
    val isVisible: Boolean? = null,
    @SerializedName("Type")
    val type: Channel? = null,
    @SerializedName("Name")
    val name: String? = null
): Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        if (isDefault == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            // For example, false writes 1 then 0, true writes 1 then 1, and null writes only 0.
            out.writeInt(if (isDefault) 1 else 0);
        }
        if (isVisible == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(if (isVisible) 1 else 0);
        }
        if (type == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            // The Kotlin constant name, such as VoiceCall, is written, not its lower-case value,
            // because the reader rebuilds the constant with valueOf.
            out.writeString(type.name)
        }
        out.writeString(name)
    }

    companion object CREATOR : Parcelable.Creator<SendCodeType> {
        override fun createFromParcel(parcel: Parcel): SendCodeType {
            val isDefault = if (parcel.readInt() == 0) null else parcel.readInt() != 0
            val isVisible = if (parcel.readInt() == 0) null else parcel.readInt() != 0
            // The !! relies on a string always following a flag of 1. valueOf throws
            // IllegalArgumentException if that string names no constant.
            val type = if (parcel.readInt() == 0) null else Channel.valueOf(parcel.readString()!!)
            val name = parcel.readString()
            return SendCodeType(isDefault, isVisible, type, name)
        }

        override fun newArray(size: Int): Array<SendCodeType?> {
            return arrayOfNulls(size)
        }
    }

    enum class Channel(val value: String) {
        @SerializedName("sms")
        Sms("sms"),
        @SerializedName("voicecall")
        VoiceCall("voicecall"),
        @SerializedName("droppedcall")
        DroppedCall("droppedcall"),
        @SerializedName("firebase")
        Firebase("firebase"),
        @SerializedName("whatsapp")
        WhatsApp("whatsapp")
    }
}
