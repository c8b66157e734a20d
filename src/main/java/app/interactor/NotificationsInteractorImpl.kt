/*
 * Stores notifications through the trip binding. It tells the registered listeners, on the main
 * thread, about new messages and about the unread count. Every change reloads the whole list,
 * which also refreshes the copy kept in the memory cache.
 */
package app.interactor

import app.model.PushMessage
import app.repository.TripBinding
import cache.MemoryCache
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NotificationsInteractorImpl(
    private val notificationsRepository: TripBinding,
    private val memoryCache: MemoryCache
) : NotificationsInteractor {

    /**
     * Copy-on-write, so listeners can be added or removed while a notification is being delivered.
     */
    private val listeners = CopyOnWriteArraySet<NotificationsInteractor.Listener>()

    override fun addListener(listener: NotificationsInteractor.Listener) {
        listeners.add(listener)
    }

    override fun removeListener(listener: NotificationsInteractor.Listener) {
        listeners.remove(listener)
    }

    /** The stored inbox, also kept in the memory cache under "Notifications" for the screens that read it at once. */
    override suspend fun getNotifications(): List<PushMessage> =
        notificationsRepository.getAll().also { memoryCache["Notifications"] = it }

    override suspend fun deleteNotification(id: String): Boolean {
        // The store deletes by uuid; callers name the notification by its id.
        val deleted = notificationsRepository.delete(getNotifications().firstOrNull { it.id == id }?.uuid ?: id)
        if (deleted) notifyCount()
        return deleted
    }

    override suspend fun updateNotification(notification: PushMessage, notify: Boolean): Boolean {
        val updated = notificationsRepository.update(notification)
        // With notify set, the unread count is sent to listeners, which reloads the list. Without
        // it, the list is still reloaded so the cached copy matches the store.
        if (updated && notify) notifyCount() else if (updated) getNotifications()
        return updated
    }

    override suspend fun process(message: PushMessage, silent: Boolean) {
        // A message the store refuses to save is dropped; neither the cache nor the listeners are
        // touched.
        if (!notificationsRepository.save(message)) return
        getNotifications()
        // A silent message is stored and cached, but it is neither announced nor counted.
        if (silent) return
        withContext(Dispatchers.Main) {
            listeners.forEach { it.onNotificationReceived(message) }
        }
        notifyCount()
    }

    private suspend fun notifyCount() {
        // The count covers unread messages only; for example, five stored with two read gives
        // listeners 3.
        val count = getNotifications().count { !it.isRead }
        withContext(Dispatchers.Main) {
            listeners.forEach { it.onCountAll(count) }
        }
    }
}
