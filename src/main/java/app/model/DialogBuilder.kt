package app.model

/** Turns a received message into the dialog the app shows for it. */
object DialogBuilder {
    fun create(message: PushMessage, type: PushMessage.DialogType): PushMessage {
        val content = message.content ?: DialogContent(mode = 2, title = message.text)
        return message.copy(content = content, dialogType = type)
    }
}
