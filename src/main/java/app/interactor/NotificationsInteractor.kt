package app.interactor

import app.model.PushMessage

/** The notifications list: messages the user received, read or removed. */
interface NotificationsInteractor {
    interface Listener {
        fun onNotificationReceived(notification: PushMessage?)
        fun onCountAll(count: Int?) {}
        fun onPictureLoaded() {}
    }

    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)
    suspend fun getNotifications(): List<PushMessage>
    suspend fun deleteNotification(id: String): Boolean
    suspend fun updateNotification(notification: PushMessage, notify: Boolean): Boolean
    /** Keeps a received message as a notification; listeners hear of it unless silent. */
    suspend fun process(message: PushMessage, silent: Boolean)
}
