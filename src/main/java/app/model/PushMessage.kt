package app.model

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import pushmessages.PushMessageParams
import java.util.UUID

/**
 * A message from the server: a push (data map) or a websocket "dialog". It names its type
 * (CLI_ORD, CLI_CHAT, LOGIN, ADD_HOST, HELLO...), text, the trip it belongs to, how it is shown
 * (params) and the dialog it opens (content).
 */
data class PushMessage(
    @field:SerializedName("Id") var id: String? = null,
    @field:SerializedName("MessageId") var messageId: String? = null,
    @field:SerializedName("Uuid") var uuid: String? = UUID.randomUUID().toString(),
    @field:SerializedName("OrderId") var orderId: String? = null,
    @field:SerializedName("Type") var type: String? = null,
    @field:SerializedName("Code") var code: String? = null,
    @field:SerializedName("Text") var text: String? = null,
    @field:SerializedName("Params") var params: PushMessageParams? = null,
    @field:SerializedName("Content") var content: DialogContent? = null,
    @field:SerializedName("LinkId") var linkId: String? = null,
    @field:SerializedName("RequestId") var requestId: String? = null,
    @field:SerializedName("Status") var status: String? = null,
    @field:SerializedName("Scope") var scope: String? = null,
    @field:SerializedName("StorageMode") var storageMode: Int = 0,
    @field:SerializedName("NeedsProcessing") var needsProcessing: Boolean = false,
    @field:SerializedName("IsSilent") var isSilent: Boolean = false,
    @field:SerializedName("IsInbox") var isInbox: Boolean = false,
    @field:SerializedName("IsOpenable") var isOpenable: Boolean = true,
    @field:SerializedName("Handled") var handled: Boolean = false,
    @field:SerializedName("IsRead") var isRead: Boolean = false,
    @field:SerializedName("IsCancelled") var isCancelled: Boolean = false,
    @field:SerializedName("Channel") var channel: Source = Source.Push,
    @field:SerializedName("DialogType") var dialogType: DialogType? = null,
    @field:SerializedName("Timestamp") var timestamp: Long = System.currentTimeMillis()
) : Parcelable {

    /**
     * From a push data map: lowercase keys messageid, messagetype, message, orderid, code, linkid,
     * requestid, with params and content as JSON strings.
     */
    constructor(data: Map<String, String>) : this(
        id = data["id"] ?: data["messageid"],
        messageId = data["messageid"],
        orderId = data["orderid"],
        type = data["messagetype"],
        code = data["code"],
        text = data["message"],
        params = data["params"]?.let { runCatching { Gson().fromJson(it, PushMessageParams::class.java) }.getOrNull() },
        content = data["content"]?.let { runCatching { Gson().fromJson(it, DialogContent::class.java) }.getOrNull() },
        linkId = data["linkid"],
        requestId = data["requestid"],
        needsProcessing = data["process"] == "1",
        isSilent = data["silent"] == "1",
        isInbox = data["inbox"] == "1"
    )

    val messageType: String? get() = type

    val dialogContent: DialogContent? get() = content

    /** Shown as a notification when it has text or a title. */
    val hasNotification: Boolean
        get() = !text.isNullOrEmpty() || !params?.title.isNullOrEmpty()

    fun isNew(): Boolean = !isRead && !handled

    fun getText(context: Context?): String = text ?: content?.title ?: ""

    /** A copy shown as the given kind of dialog. */
    fun withType(type: DialogType): PushMessage = copy(dialogType = type)

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(Gson().toJson(this))
    }

    enum class DialogType { Push, Dialogue }

    enum class Source { Push, Dialogue, WebSocket }

    enum class SoundType {
        Default, Silent, Custom;

        fun create(): SoundType = this
    }

    companion object CREATOR : Parcelable.Creator<PushMessage> {
        override fun createFromParcel(parcel: Parcel): PushMessage =
            Gson().fromJson(parcel.readString(), PushMessage::class.java)

        override fun newArray(size: Int): Array<PushMessage?> = arrayOfNulls(size)

        /** How long ago the message arrived, in ms. */
        fun ageMillis(message: PushMessage): Long = System.currentTimeMillis() - message.timestamp

        fun ageOf(message: PushMessage): Long = ageMillis(message)

        /** The end statuses reported for a message. */
        object Status {
            fun expired(): String = "expired"
            fun read(): String = "read"
            fun closed(): String = "closed"
            fun clicked(): String = "clicked"
        }
    }
}

/** [message] as shown in a dialog of the given [type]. */
fun buildDialogMessage(message: PushMessage, type: PushMessage.DialogType): PushMessage = message.withType(type)
