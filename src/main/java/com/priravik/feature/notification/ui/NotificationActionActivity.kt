/*
 * Handles a tap on a notification action button. It reads the push-message uuid and button extras
 * and looks up the stored message. It then reports the button through the status use case and
 * opens the button URL if one is given. Last, it deletes the stored message and cancels its
 * notification. The work is registered for ON_START, runs in lifecycleScope with a 5-second cap,
 * and the activity finishes whatever the outcome. createIntent writes the same extra keys the
 * handler reads.
 */
package com.priravik.feature.notification.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import pushmessage.DeletePushMessageByUuidUseCase
import pushmessage.GetPushMessageByUuidUseCase
import pushmessage.SetPushMessageStatusUseCase
import app.databinding.NotificationActionBinding
import legacynotification.LegacyNotificationFeature
import lifecycle.addLifecycleAction
import result.UseCaseResult
import javax.inject.Inject

open class NotificationActionActivity : BaseActivity() {

    private lateinit var binding: NotificationActionBinding

    @Inject
    lateinit var getPushMessageByUuidUseCase: GetPushMessageByUuidUseCase

    @Inject
    lateinit var setPushMessageStatusUseCase: SetPushMessageStatusUseCase

    @Inject
    lateinit var deletePushMessageByUuidUseCase: DeletePushMessageByUuidUseCase

    @Inject
    lateinit var legacyNotificationFeature: LegacyNotificationFeature

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = NotificationActionBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Zero resource ids turn off the transition animation, which pairs with
        // FLAG_ACTIVITY_NO_ANIMATION set in createIntent.
        overridePendingTransition(0, 0)

        addLifecycleAction(this, Lifecycle.Event.ON_START, true) {
            // finish runs from invokeOnCompletion, so the activity closes after success, early
            // return, timeout or cancellation alike.
            lifecycleScope.launch {
                // withTimeoutOrNull cancels the sequence after 5000 ms and yields null instead of
                // throwing, so a slow lookup or use case still ends in finish.
                withTimeoutOrNull(5000L) {
                    val pushMessageUuid = intent?.getStringExtra(pushMessageUuidKey).orEmpty()

                    val result = getPushMessageByUuidUseCase(pushMessageUuid)
                    // If the lookup fails, the block returns early: there is no status update, no
                    // URL, no delete, and the notification stays shown.
                    val message = (if (result is UseCaseResult.Success) result.data else null)
                        ?: return@withTimeoutOrNull

                    val buttonKey = intent?.getStringExtra(buttonKeyKey).orEmpty()
                    val buttonUrl = intent?.getStringExtra(buttonUrlKey).orEmpty()
                    val buttonData = intent?.getStringExtra(buttonDataKey).orEmpty()

                    // Status is reported only when a button key was supplied, and the button data
                    // is passed along with it.
                    if (buttonKey.isNotBlank()) {
                        setPushMessageStatusUseCase(
                            message,
                            buttonKey,
                            buttonData
                        )
                    }
                    if (buttonUrl.isNotBlank()) {
                        // The open-inside flag defaults to true when the extra is absent.
                        legacyNotificationFeature.openUrl(
                            buttonUrl,
                            intent?.getBooleanExtra(buttonUrlOpenInsideKey, true) ?: true
                        )
                    }

                    // The delete and cancel run after the optional status and URL steps, so both
                    // happen even when no button values are set.
                    deletePushMessageByUuidUseCase(pushMessageUuid)
                    // The cancel uses the notification id stored on the message, not one taken
                    // from the intent.
                    NotificationManagerCompat.from(this@NotificationActionActivity)
                        .cancel(message.notificationId)
                }
            }.invokeOnCompletion {
                finish()
            }
        }
    }

    companion object {
        private val pushMessageUuidKey = "extraPushMessageUuid"
        private val buttonKeyKey = "extraButtonKey"
        private val buttonDataKey = "extraButtonData"
        private val buttonUrlKey = "extraButtonUrl"
        private val buttonUrlOpenInsideKey = "extraButtonUrlOpenInside"

        /**
         * All five extras are always written here, so the handler's fallbacks matter only for
         * intents built some other way.
         */
        fun createIntent(
            context: Context,
            pushMessageUuid: String,
            buttonKey: String,
            buttonData: String,
            buttonUrl: String,
            isOpenUrlInside: Boolean
        ): Intent {
            val intent = Intent(context, NotificationActionActivity::class.java)
            intent.putExtra(pushMessageUuidKey, pushMessageUuid)
            intent.putExtra(buttonKeyKey, buttonKey)
            intent.putExtra(buttonDataKey, buttonData)
            intent.putExtra(buttonUrlKey, buttonUrl)
            intent.putExtra(buttonUrlOpenInsideKey, isOpenUrlInside)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            return intent
        }
    }
}
