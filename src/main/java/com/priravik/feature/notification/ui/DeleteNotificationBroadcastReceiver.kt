/*
 * Hides the legacy notification when a delete broadcast arrives for a push message whose action
 * type is 1. The broadcast carries the message uuid as an extra. The message is looked up on the
 * injected coroutine scope. createIntent builds the explicit intent that onReceive later reads
 * with the same extra key.
 */
package com.priravik.feature.notification.ui

import android.content.Context
import android.content.Intent
import result.UseCaseResult
import pushmessage.GetPushMessageByUuidUseCase
import legacynotification.LegacyNotificationFeature
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class DeleteNotificationBroadcastReceiver : BaseBroadcastReceiver() {

    companion object {
        private val extraUuidKey = "extraUuid"

        fun createIntent(context: Context, uuid: String): Intent {
            val intent = Intent(context, DeleteNotificationBroadcastReceiver::class.java)
            intent.putExtra(extraUuidKey, uuid)
            // The action is the package name with the suffix appended directly.
            intent.action = "${context.packageName}DELETE_NOTIFICATION"

            return intent
        }
    }

    @Inject
    lateinit var getPushMessageByUuidUseCase: GetPushMessageByUuidUseCase

    @Inject
    lateinit var legacyNotificationFeature: LegacyNotificationFeature

    @Inject
    lateinit var scope: CoroutineScope

    override fun onReceive(context: Context?, intent: Intent?) {
        super.onReceive(context, intent)

        // onReceive returns right away, and the lookup and hide run later on the injected scope.
        scope.launch {
            // A missing extra becomes an empty string and is still passed to the lookup.
            val uuid = intent?.getStringExtra(extraUuidKey).orEmpty()
            val result = getPushMessageByUuidUseCase(uuid)
            // A failed lookup, a null message or a null action all skip the hide.
            val message = if (result is UseCaseResult.Success) result.data else null
            val messageAction = message?.action
            if (messageAction?.type == 1) {
                legacyNotificationFeature.hide()
            }
        }
    }


}
