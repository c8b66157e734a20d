/*
 * Handles a scheduled notification broadcast that carries a PushMessage under "extraPushMessage".
 * Only messages of type "LOGIN" go further, and only while authInteractor reports no connection
 * and LoginActivity is not on top. In that case the message text is replaced with a reminder built
 * for the current locale. The message is then passed to notificationCenter on an IO coroutine.
 * Exceptions thrown directly in onReceive are swallowed, and failures inside the coroutine are
 * printed by ScheduledExceptionHandler.
 */
package com.priravik.priravik.feature.receivers

import android.content.Context
import android.content.Intent
import base.BaseSessionReceiver
import com.priravik.priravik.feature.login.LoginActivity
import app.interactor.AuthInteractor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import app.model.PushMessage
import app.notification.LanguageHandler
import app.notification.NotificationCenter
import app.notification.UiUtils
import javax.inject.Inject

/**
 * Перенаправляет broadcast (отвложиные уведомления) в [NotificationCenter]
 */
class ScheduledNotificationReceiver : BaseSessionReceiver() {

    @Inject
    lateinit var authInteractor: AuthInteractor

    @Inject
    lateinit var notificationCenter: NotificationCenter

    companion object {
        // на текущий момент, требования к показу отложенных уведомлений
        // ЛОГИН
        // - показывать только если не авторизован
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        super.onReceive(context, intent)
        try {
            // A null intent or a missing extra gives null, and the run block below is skipped.
            val pushMessage = intent?.getParcelableExtra<PushMessage>("extraPushMessage")

            pushMessage?.run {
                if (type != "LOGIN") {
                    return@run
                }

                // только не авторизованным
                if (!authInteractor.isConnected()) {
                    // не показываем, если активность логина отображается на экране
                    if (UiUtils.helpers.isActivityOnTop(context!!, LoginActivity::class.java)) {
                        // A plain return leaves onReceive, because run is inline; nothing follows,
                        // so this acts like return@run.
                        return
                    }

                    val localisedContext = UiUtils.helpers.wrapWithLocale(context, LanguageHandler.getInstance().currentLocale)
                    // The text is set before launching, so the coroutine passes the message with
                    // the localised reminder; a null context would have thrown at the check above
                    // and been swallowed.
                    text = notificationCenter.registrationReminderText(localisedContext, "LOGIN")
                    GlobalScope.launch(Dispatchers.IO + ScheduledExceptionHandler()) {
                        // this@run is the PushMessage, not the coroutine scope.
                        notificationCenter.processNewPushMessage(this@run)
                    }
                }
            }
        } catch (e: Throwable) {
            // ошибки показа отложенного уведомления игнорируются
        }
    }
}
