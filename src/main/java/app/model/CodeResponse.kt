/*
 * The answer to a confirmation-code request that Gson reads and that can also travel in a Parcel.
 * The local timestamp sentAt is carried in the Parcel even though Gson skips it.
 */
package app.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * The server's answer to a request for a confirmation code: how it was sent, how long the code is,
 * when another may be asked for, and the key the code is confirmed with.
 */
data class CodeResponse(
    @SerializedName("Code") val code: String? = null,
    @SerializedName("Message") val message: String? = null,
    @SerializedName("ErrorCode") val errorCode: String? = null,
    @SerializedName("Status") val status: String? = null,
    @SerializedName("CodeLength") val codeLength: Int? = null,
    @SerializedName("ResendSeconds") val resendSeconds: Int? = null,
    @SerializedName("IsBlocked") val isBlocked: Boolean? = null,
    @SerializedName("IsFirebaseAuth") val isFirebaseAuth: Boolean? = null,
    @SerializedName("Channel") val channel: SendCodeType.Channel? = null,
    @SerializedName("Token") val token: String? = null,
) : Parcelable {

    /** When the app received this answer (not sent by the server). */
    @Transient
    var sentAt: Long = 0L

    override fun describeContents(): Int = 0

    /**
     * The fields go out in declaration order and sentAt goes last; createFromParcel reads them
     * back in exactly this sequence.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(code)
        dest.writeString(message)
        dest.writeString(errorCode)
        dest.writeString(status)
        dest.writeValue(codeLength)
        dest.writeValue(resendSeconds)
        dest.writeValue(isBlocked)
        dest.writeValue(isFirebaseAuth)
        // The channel is written by its enum name, and a null channel is written as a null string.
        dest.writeString(channel?.name)
        dest.writeString(token)
        // sentAt is @Transient, so Gson leaves it out, but the Parcel keeps it so that a restored
        // answer still knows when it arrived.
        dest.writeLong(sentAt)
    }

    companion object CREATOR : Parcelable.Creator<CodeResponse> {
        override fun createFromParcel(source: Parcel): CodeResponse {
            // This class loader is enough to rebuild the boxed Int and Boolean values that
            // writeValue stored.
            val loader = CodeResponse::class.java.classLoader
            return CodeResponse(
                code = source.readString(),
                message = source.readString(),
                errorCode = source.readString(),
                status = source.readString(),
                codeLength = source.readValue(loader) as Int?,
                resendSeconds = source.readValue(loader) as Int?,
                isBlocked = source.readValue(loader) as Boolean?,
                isFirebaseAuth = source.readValue(loader) as Boolean?,
                channel = source.readString()?.let { name -> SendCodeType.Channel.values().firstOrNull { it.name == name } },
                token = source.readString(),
            ).also { it.sentAt = source.readLong() }
        }

        override fun newArray(size: Int): Array<CodeResponse?> = arrayOfNulls(size)
    }
}
