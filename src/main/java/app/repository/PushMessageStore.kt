/*
 * Declares suspending operations that read, save and delete push messages, deleting by uuid, by a
 * list of uuids or by id.
 */
package app.repository

import app.model.PushMessage

/**
 * Store of push messages.
 */
interface PushMessageStore {
    suspend fun getPushMessages(): List<PushMessage>

    suspend fun deleteMessage(uuid: String): Boolean

    suspend fun deleteMessages(uuidList: List<String>): Boolean

    suspend fun deleteById(id: String): Boolean

    suspend fun savePushMessages(pushMessages: List<PushMessage>)
}
