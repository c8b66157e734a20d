/*
 * Reads stored push messages, returns those younger than a remote-config lifetime and removes the
 * rest by uuid in one batch call. Update either re-saves a message whose uuid is already stored or
 * replaces the message stored under the same numeric id.
 */
package app.repository

import app.model.PushMessage
import app.remoteconfig.GetLongFromRemoteConfigUseCase
import java.util.concurrent.CopyOnWriteArrayList

class NotificationsRepositoryImpl(
    private val localDataSource: LocalDataSource,
    private val getLongFromRemoteConfigUseCase: GetLongFromRemoteConfigUseCase
) : TripBinding {
    override suspend fun getAll(): List<PushMessage> {
        val notificationLifetime = getLongFromRemoteConfigUseCase(
            "notification_lifetime_ms",
            7776000000L // 90 days
        )
        val uuids = CopyOnWriteArrayList<String>()
        val deletedItems = mutableListOf<PushMessage>()
        localDataSource.getAllPushMessages().forEach {
            // Only strictly younger messages are kept; age equal to the lifetime means removal.
            // With the default lifetime, a 10-day-old message is returned and a 90-day-old one is
            // removed.
            if (PushMessage.ageOf(it) < notificationLifetime) {
                deletedItems += it
            } else {
                uuids += it.uuid
            }
        }
        // Skips the batch delete when nothing has expired.
        if (uuids.isNotEmpty()) {
            localDataSource.deleteTripsByUuids(uuids)
        }
        return deletedItems
    }

    override suspend fun delete(uuid: String): Boolean = localDataSource.deleteTripByUuid(uuid)

    override suspend fun save(notification: PushMessage?): Boolean = localDataSource.saveNotification(notification)

    override suspend fun update(notification: PushMessage?): Boolean {
        if (notification == null) return false
        return if (localDataSource.getPushMessageByUuid(notification.uuid) != null) {
            localDataSource.saveNotification(notification)
        } else {
            // Fallback match by id: a missing, non-numeric or zero id returns false without
            // touching storage.
            val id = notification.id?.toLongOrNull()
            if (id == null || id == 0L) return false
            val stored = localDataSource.getPushMessageById(id.toString()) ?: return false
            // The copy stored under that id is replaced by the new one.
            localDataSource.deleteTripByUuid(stored.uuid)
            localDataSource.saveNotification(notification)
        }
    }
}
