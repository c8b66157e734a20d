package app.repository

import app.model.PushMessage

/** Notifications kept on the device, keyed by the message uuid. */
interface TripBinding {
    suspend fun getAll(): List<PushMessage>
    suspend fun delete(uuid: String): Boolean
    suspend fun save(notification: PushMessage?): Boolean
    suspend fun update(notification: PushMessage?): Boolean
}
