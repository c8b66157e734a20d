package pushmessages

import app.model.PushMessage

/** Copies a push message as if it came through another channel (push, in-app dialogue, socket). */
object PushMessageConverter {
    fun convert(message: PushMessage, source: PushMessage.Source): PushMessage = message.copy(channel = source)
}
