package chat

import com.google.gson.annotations.SerializedName
import com.priravik.priravik.struct.SuccessMessageResponse

/** The chat of a trip between the client and the driver: its messages, and whether it is open. */
data class ChatInfo(
    @field:SerializedName("Messages") val messages: List<ChatMessage>? = null,
    @field:SerializedName("IsOpen") val open: Boolean? = null,
    @field:SerializedName("DriverName") val driverName: String? = null,
) : SuccessMessageResponse() {

    /** The chat can be written to (an unknown state counts as open). */
    fun isOpen(): Boolean = open != false

    data class ChatMessage(
        @field:SerializedName("Text") val text: String? = null,
        @field:SerializedName("FromClient") val fromClient: Boolean = false,
        /** Epoch milliseconds. */
        @field:SerializedName("Date") val date: Long? = null,
    )
}
