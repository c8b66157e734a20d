/*
 * Handles the broadcast for a closed or removed notification, doing the work in a coroutine
 * started in GlobalScope so that onReceive does not wait for it. For the active message, it either
 * shows the message again after five seconds or clears it through notificationCenter. For other
 * notifications, it loads the stored push messages. Messages whose uuid is in the intent's list
 * are deleted if their dialog type is "3", and otherwise saved again as not handled. The companion
 * exposes the extra key strings that this receiver reads.
 */
package com.priravik.priravik.feature.receivers

import android.content.Context
import android.content.Intent
import base.BaseReceiver
import app.interactor.PushMessagesInteractor
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import app.model.PushMessage
import app.notification.NotificationCenter
import javax.inject.Inject

/**
 * Перенаправляет broadcast (нажатие на кнопку Закрыть в уведомлении/удаление уведомления)  в [NotificationCenter]
 */
class NotificationBroadcastReceiver : BaseReceiver() {

    @Inject
    lateinit var notificationCenter: NotificationCenter

    @Inject
    lateinit var pushMessagesInteractor: PushMessagesInteractor

    override fun onReceive(context: Context?, intent: Intent?) {
        super.onReceive(context, intent)

        GlobalScope.launch(StackTraceExceptionHandler()) {
            // The package name is removed from the action, so "<package>.NOTIFICATION_CANCELLED"
            // matches the branch below; a null intent gives a null action and nothing runs.
            val action = intent?.action?.replace(context?.packageName ?: "", "")
            when (action) {
                ".NOTIFICATION_CANCELLED" -> {
                    // Non-null is assumed here because the action was read from this intent.
                    val activeNotification = intent!!.getBooleanExtra(activeMessageExtraKey, false)
                    if (activeNotification) {
                        val restoreActiveMessage = intent.getBooleanExtra(restoreActiveMessageExtraKey, false)
                        if (restoreActiveMessage) {
                            // после взаимодействия с активным сообщением, показываем сообщение заново (5s)
                            notificationCenter.refreshActiveNotification(5000L)
                        } else {
                            // закрыли активное сообщение
                            notificationCenter.clear()
                        }
                        // Returning skips the stored-message pass, so closing the active message
                        // never changes saved messages.
                        return@launch
                    }

                    // If this extra is missing, the list is null, no message matches and both
                    // lists stay empty.
                    val uuidList = intent.getStringArrayListExtra(uuidListKey)

                    val messages = pushMessagesInteractor.loadMessages()

                    val updatesList = mutableListOf<PushMessage>()
                    val deleteList = mutableListOf<String>()

                    messages.forEach { message ->
                        if (uuidList?.contains(message.uuid) == true) {
                            // A message of dialog type "3" is removed, not reset; a null uuid is
                            // queued as an empty id.
                            if (message.dialogContent?.type == "3") {
                                deleteList.add(message.uuid ?: "")
                            } else {
                                message.handled = false
                                updatesList.add(message)
                            }
                        }
                    }

                    // Updates are saved before deletes, and both calls happen even when their
                    // lists are empty.
                    pushMessagesInteractor.updateMessages(updatesList)
                    pushMessagesInteractor.deleteMessages(deleteList)
                }
            }
        }
    }

    companion object {
        private val extraUuidListKey = "extraUuidList"

        private val activeMessageExtraKey = "extraActiveMessage"

        private val restoreActiveMessageExtraKey = "extraRestoreActiveMessage"

        val uuidListKey: String
            get() = extraUuidListKey

        val activeMessageKey: String
            get() = activeMessageExtraKey

        val restoreActiveMessageKey: String
            get() = restoreActiveMessageExtraKey
    }
}
