/*
 * Keeps push messages in a local store and reports their end to the server. Reads, saves and
 * removals go straight to the store. closeMessage first sends the action to the server and then
 * deletes the message by its uuid. playSound rings the given sound, or the default notification
 * tone.
 */
package app.interactor

import android.content.Context
import android.media.RingtoneManager
import android.net.Uri
import app.model.PushMessage
import app.repository.PushMessageStore
import com.priravik.priravik.api.PriravikApi

class PushMessagesInteractorImpl(
    private val context: Context,
    private val serverApi: PriravikApi,
    private val pushMessageStore: PushMessageStore
) : PushMessagesInteractor {

    override suspend fun getMessages(): List<PushMessage> = pushMessageStore.getPushMessages()

    override suspend fun updateMessages(messages: List<PushMessage>) {
        pushMessageStore.savePushMessages(messages)
    }

    override suspend fun deleteMessages(uuids: List<String>): Boolean =
        pushMessageStore.deleteMessages(uuids)

    override suspend fun removeByNotificationId(notificationId: String): Boolean =
        pushMessageStore.deleteById(notificationId)

    override suspend fun removeByPushId(pushId: String): Boolean =
        pushMessageStore.deleteMessage(pushId)

    override suspend fun closeMessage(pushMessage: PushMessage, status: String?, buttonType: String?) {
        // The message is forgotten even when the report fails, so it is not shown again.
        runCatching { serverApi.sendPushAction(pushMessage, status, buttonType) }
        // A message with no uuid is not deleted from the store.
        pushMessage.uuid?.let { pushMessageStore.deleteMessage(it) }
    }

    override fun playSound(message: PushMessage, soundType: PushMessage.SoundType?, sound: Uri?) {
        // With no sound given, the default notification tone is used; if the device has none
        // either, the method returns and nothing plays.
        val uri = sound ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) ?: return
        // When no ringtone can be made for the uri, the safe call skips playback.
        RingtoneManager.getRingtone(context, uri)?.play()
    }
}
