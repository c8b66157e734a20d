package app.interactor

import android.net.Uri
import app.model.PushMessage

/** Push messages kept on the device until they are shown, answered or expire. */
interface PushMessagesInteractor {
    suspend fun getMessages(): List<PushMessage>
    suspend fun loadMessages(): List<PushMessage> = getMessages()
    suspend fun updateMessages(messages: List<PushMessage>)
    suspend fun deleteMessages(uuids: List<String>): Boolean
    suspend fun removeByNotificationId(notificationId: String): Boolean
    suspend fun removeByPushId(pushId: String): Boolean
    /** Reports the message's end (status, pressed button) to the server and forgets it. */
    suspend fun closeMessage(pushMessage: PushMessage, status: String?, buttonType: String?)
    fun playSound(message: PushMessage, soundType: PushMessage.SoundType?, sound: Uri?)
}
