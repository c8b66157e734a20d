/*
 * Backs a notifications screen, keeping a list of push messages in LiveData that comes from the
 * memory cache or is loaded from the notifications interactor. Deleting and marking a notification
 * as read are both delayed coroutine jobs, tracked per notification id, so a pending deletion can
 * still be cancelled. Each job also removes the linked push message, first by notification id and
 * then by push id. The view model listens for new notifications between onStart and onStop. On
 * onStop, every deletion still pending is run at once in GlobalScope.
 */
package com.priravik.priravik.feature.notifications

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import cache.MemoryCache
import app.interactor.NotificationsInteractor
import app.interactor.PushMessagesInteractor
import livedata.SingleLiveEvent
import app.model.PushMessage
import com.priravik.priravik.feature.core.BaseViewModel
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class NotificationsViewModel(
    memoryCache: MemoryCache,
    private val notificationsInteractor: NotificationsInteractor,
    private val pushMessagesInteractor: PushMessagesInteractor
) : BaseViewModel(), DefaultLifecycleObserver, NotificationsInteractor.Listener {

    private val notificationsData = MutableLiveData<List<PushMessage>>()
    val notifications: LiveData<List<PushMessage>>
        get() = notificationsData
    private val updatedNotificationData = MutableLiveData<PushMessage>()
    val updatedNotification: LiveData<PushMessage>
        get() = updatedNotificationData
    private val refreshData = SingleLiveEvent<Unit>()
    val refreshEvent: LiveData<Unit>
        get() = refreshData

    /**
     * Each map is keyed by notification id. deletePushIds keeps the push id for a pending deletion
     * so that onStop can still remove the push message after the original job is cancelled.
     */
    private val markJobs = ConcurrentHashMap<String, Job>()
    private val deleteJobs = ConcurrentHashMap<String, Job>()
    private val deletePushIds = ConcurrentHashMap<String, String>()
    private var loadJob: Job? = null

    init {
        // A cached list skips loading entirely. The first load is unfiltered because no deletion
        // can be pending yet.
        val cache = memoryCache.get("Notifications") as? List<PushMessage>
        if (cache != null) {
            notificationsData.value = cache
        } else {
            loadJob = launch(Dispatchers.Default) {
                notificationsData.postValue(getNotifications(false))
            }.apply {
                invokeOnCompletion {
                    // A non-null cause means the load failed or was cancelled, and the screen is
                    // asked to refresh.
                    if (it != null) {
                        refreshData.postValue(Unit)
                    }
                }
            }
        }
    }

    // When filtering, notifications without an id or with a pending deletion are left out
    private suspend fun getNotifications(filterOutRemoved: Boolean): List<PushMessage> {
        val notifications = notificationsInteractor.getNotifications()
        return if (filterOutRemoved) {
            notifications.filter {
                val id = it.id
                // The check is true both when there is no job and when the job has finished or
                // been cancelled, so only in-flight deletions are hidden.
                !id.isNullOrBlank() && deleteJobs[id]?.isActive != true
            }
        } else {
            notifications
        }
    }

    override fun onNotificationReceived(notification: PushMessage?) {
        loadNotifications()
    }

    fun deleteNotification(notification: PushMessage) {
        val notificationId = notification.id
        val pushMessageId = notification.messageId
        if (notificationId.isNullOrBlank())
            return

        val job = deleteJobs[notificationId]
        // A second delete while one is pending is ignored. A finished or cancelled job is simply
        // replaced.
        if (job?.isActive == true)
            return

        // Removing the entry for a blank push id stops a value left by an earlier delete from
        // being reused in onStop.
        if (pushMessageId.isNullOrBlank()) deletePushIds.remove(notificationId) else deletePushIds[notificationId] = pushMessageId
        // The delay leaves time for cancelDeletion to stop the job
        deleteJobs[notificationId] = launch(Dispatchers.Default) {
            // 5 * 1000 ms gives a five-second window before anything is deleted.
            delay(5 * 1000)
            notificationsInteractor.deleteNotification(notificationId)
            // The push message is removed by push id only when removal by notification id returns
            // false.
            if (!pushMessagesInteractor.removeByNotificationId(notificationId)) {
                if (!pushMessageId.isNullOrBlank()) {
                    pushMessagesInteractor.removeByPushId(pushMessageId)
                }
            }
            // The reload is filtered, so other deletions still pending stay hidden.
            notificationsData.postValue(getNotifications(true))
        }
    }

    fun loadNotifications() {
        // Any earlier load still running is cancelled before a new one starts.
        loadJob?.cancel()
        loadJob = launch(Dispatchers.Default) {
            notificationsData.postValue(getNotifications(true))
        }
    }

    fun markNotificationRead(notification: PushMessage) {
        val notificationId = notification.id
        val pushMessageId = notification.messageId
        // Notifications that are already read, or that have no id, are skipped.
        if (notificationId.isNullOrBlank() || notification.isRead)
            return

        val job = markJobs[notificationId]
        if (job?.isActive == true)
            return

        markJobs[notificationId] = launch(Dispatchers.Default) {
            // The two-second wait comes before the flag is set. The passed object itself is
            // changed and then posted as the updated item.
            delay(2 * 1000)
            notification.isRead = true
            notificationsInteractor.updateNotification(notification, true)
            if (!pushMessagesInteractor.removeByNotificationId(notificationId)) {
                if (!pushMessageId.isNullOrBlank()) {
                    pushMessagesInteractor.removeByPushId(pushMessageId)
                }
            }
            updatedNotificationData.postValue(notification)
        }
    }

    fun cancelDeletion(notification: PushMessage) {
        val notificationId = notification.id
        if (notificationId.isNullOrBlank())
            return

        val job = deleteJobs[notificationId]
        // Once the job is cancelled it is no longer active, so the reload's filter lets the
        // notification reappear.
        if (job?.isActive == true) {
            deleteJobs[notificationId]?.cancel()
            loadNotifications()
        }
    }

    override fun onStart(owner: LifecycleOwner) {
        notificationsInteractor.addListener(this)
    }

    override fun onStop(owner: LifecycleOwner) {
        loadJob?.cancel()
        loadJob = null
        // Pending deletions are finished right away outside the view model's scope
        for ((key, value) in deleteJobs) {
            if (value.isActive) {
                // The delayed job is cancelled and its steps are repeated straight away, with no
                // delay. The handler only prints exceptions so that a failure is not left
                // unhandled.
                value.cancel()
                GlobalScope.launch(
                    Dispatchers.Default
                            + object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
                    CoroutineExceptionHandler {
                        override fun handleException(
                            context: CoroutineContext,
                            exception: Throwable
                        ) {
                            exception.printStackTrace()
                        }
                    }) {
                    notificationsInteractor.deleteNotification(key)
                    if (!pushMessagesInteractor.removeByNotificationId(key)) {
                        // The stored push id stands in for the notification object, which is not
                        // available here.
                        val pushId = deletePushIds[key]
                        if (!pushId.isNullOrBlank()) {
                            pushMessagesInteractor.removeByPushId(pushId)
                        }
                    }
                }
            }
        }
        // Unregistering here pairs with addListener in onStart, so reload callbacks arrive only
        // while started.
        notificationsInteractor.removeListener(this)
    }

}
