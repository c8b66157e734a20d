/*
 * Implements PushMessageStore by forwarding each call to LocalDataSource; single-item deletes are
 * wrapped in one-element lists so they reuse the bulk delete-by-uuid and delete-by-id calls.
 */
package app.repository

import app.model.PushMessage

class PushMessagesRepositoryImpl(
    private val localDataSource: LocalDataSource
) : PushMessageStore {

    override suspend fun deleteMessage(uuid: String) =
        localDataSource.deleteFavoritesByUuids(listOf(uuid))

    override suspend fun deleteMessages(uuidList: List<String>) =
        localDataSource.deleteFavoritesByUuids(uuidList)

    override suspend fun deleteById(id: String) =
        localDataSource.deleteFavoritesByIds(listOf(id))

    override suspend fun getPushMessages() =
        localDataSource.getPushMessages()

    override suspend fun savePushMessages(pushMessages: List<PushMessage>) {
        // Drops null entries before saving.
        localDataSource.savePushMessages(pushMessages.filterNotNull())
    }

}
