/*
 * Collects push tokens and push messages from two use-case flows and routes each one. A successful
 * token is saved to the server when it is new, then passed to AppsFlyer and Metrix when they are
 * enabled. A successful message is parsed and may play a sound. A message of type HELLO forces a
 * logout. Other messages go through type-specific handling, and those not consumed there reach the
 * notification center. Collection runs on an IO scope that logs uncaught exceptions, while
 * follow-up work is launched on GlobalScope.
 */
package app.push

import token.PushToken
import result.Result
import debug.DebugEvent
import debug.DebugManager
import logging.Logger
import account.storage.UserPreferencesCache
import android.content.Context
import app.interactor.NotificationsInteractor
import app.interactor.PushMessagesInteractor
import app.interactor.SessionRepository
import app.interactor.SettingsInteractor
import app.model.PushMessage
import app.model.buildDialogMessage
import app.notification.NotificationCenter
import app.notification.UiUtils
import com.appsflyer.AppsFlyerLib
import com.priravik.priravik.feature.chat.ChatActivity
import com.priravik.priravik.feature.services.tracking.TrackingService
import com.priravik.priravik.utils.applinks.HostsActivity
import ir.metrix.Metrix
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import config.AppConfig
import push.RawPushMessage
import usecase.GetPushMessageUseCase
import usecase.GetPushTokenUseCase

class PushHandler(
    private val context: Context,
    private val notificationCenter: NotificationCenter,
    private val authInteractor: SessionRepository,
    private val notificationsInteractor: NotificationsInteractor,
    private val userPreferencesCacheImpl: UserPreferencesCache,
    private val settingsInteractor: SettingsInteractor,
    private val pushMessagesInteractor: PushMessagesInteractor,
    private val debugManager: DebugManager,
    private val getPushTokenUseCase: GetPushTokenUseCase,
    private val getPushMessageUseCase: GetPushMessageUseCase
) {

    /**
     * The SupervisorJob stops one failing child, such as the token collector, from cancelling the
     * message collector.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, e ->
            Logger.logException(e)
        }
    )

    init {
        scope.launch {
            // launchIn does not suspend, so both flows are collected concurrently as children of
            // this coroutine. Failed results are dropped by filterIsInstance.
            getPushTokenUseCase()
                .filterIsInstance<Result.Success<PushToken>>()
                .mapNotNull { it.value }
                .onEach { token -> forwardPushToken(token) }
                .launchIn(this)

            getPushMessageUseCase()
                .filterIsInstance<Result.Success<RawPushMessage>>()
                .mapNotNull { it.value }
                .onEach { push ->
                    onNewMessage(push.data)
                }
                .launchIn(this)
        }
    }

    /**
     * Returns true if the message was handled here and no notification should be shown for it
     */
    private fun handlePushMessage(message: PushMessage): Boolean {
        // The listed types always return from inside the when. Any other type falls through to the
        // needsProcessing check below.
        when (message.type) {
            "CLI_ORDCNL", "CLI_ORDSET", "CLI_ORD" -> {
                val text = message.text
                // An order push with null or empty text is consumed silently. With text, it is
                // consumed if tracking is already active. Otherwise the return value of
                // startTracking decides whether a notification is shown.
                return if (text.isNullOrEmpty()) {
                    true
                } else {
                    if (TrackingService.isServiceActive(context)) {
                        true
                    } else {
                        TrackingService.startTracking(context)
                    }
                }
            }
            "CLI_CHAT" -> {
                // A chat push is suppressed only while the app is in the foreground and the top
                // activity's name contains ChatActivity's simple name.
                return UiUtils.isAppInForeground(context) && UiUtils.getTopActivityClass(context, true).contains(
                    ChatActivity::class.java.simpleName
                )
            }
            "LOGIN" -> {
                return authInteractor.isConnected()
            }
            "ADD_HOST" -> {
                // An ADD_HOST push without hosts returns false, so it reaches the notification
                // center. The third argument is true when the app is in the background.
                val hosts = message.content?.hosts ?: return false
                HostsActivity.start(context, hosts, !UiUtils.isAppInForeground(context))
                return true
            }
        }

        // The processing coroutine is not awaited, so the return value does not depend on its
        // outcome. The message is consumed when it is not silent and passed on when it is silent.
        return if (message.needsProcessing) {
            GlobalScope.launch(
                Dispatchers.Default + CoroutineExceptionHandler { _: CoroutineContext?, t: Throwable ->
                    t.printStackTrace()
                }) {
                notificationsInteractor.process(message, false)
            }

            !message.isSilent
        } else {
            return false
        }
    }

    private fun onNewMessage(data: Map<String, String>) {
        debugManager.log(DebugEvent.PushReceived(data))

        val message = PushMessage(data)
        val messageFinal = buildDialogMessage(message, PushMessage.DialogType.Push)

        // The sound for mode 1 plays before the type checks, so it also plays for HELLO messages.
        if (messageFinal.content?.mode == 1) {
            pushMessagesInteractor.playSound(messageFinal, PushMessage.SoundType.Default.create(), null)
        }

        // HELLO logs the cached account out with the reason "push" and skips all further handling
        // and notifications.
        if (messageFinal.type == "HELLO") {
            authInteractor.forceLogout(userPreferencesCacheImpl.account, "push")
            return
        }

        if (!handlePushMessage(messageFinal)) {
            GlobalScope.launch(
                Dispatchers.Default + CoroutineExceptionHandler { _: CoroutineContext?, t: Throwable ->
                    t.printStackTrace()
                }) {
                notificationCenter.processNewPushMessage(messageFinal)
            }
        }
    }

    private fun forwardPushToken(it: PushToken) {
        // Only new tokens are saved to the server. AppsFlyer and Metrix receive every token, each
        // gated by its own condition.
        if (it.isNew()) {
            sendRegistrationToServer(it.value)
        }
        if (AppConfig.getInstance().appsFlyerKey.isNotEmpty()) {
            AppsFlyerLib.getInstance().updateServerUninstallToken(context, it.value)
        }
        if (UiUtils.isAlternateStore()) {
            Metrix.setPushToken(it.value)
        }
    }

    /**
     * The returned Job is not used by forwardPushToken, so the save is fire-and-forget.
     */
    private fun sendRegistrationToServer(token: String): Job {
        // Save errors are logged, but a failed registration is not retried here.
        return GlobalScope.launch(Dispatchers.IO + CoroutineExceptionHandler { _: CoroutineContext?, t: Throwable ->
            Logger.logException(t)
        }) {
            settingsInteractor.saveToken(token)
        }
    }

}
