/*
 * Hands the real PushService a message and a token the way Firebase Messaging does, then checks
 * the results. The message must produce a notification whose button opens LoaderActivity carrying
 * the parsed PushMessage. Its delete intent must pass that message's uuid to
 * NotificationBroadcastReceiver. The new token must reach the server under the signed-in phone.
 */
package com.priravik.feature.push

import android.app.NotificationManager
import android.os.Bundle
import app.model.PushMessage
import com.priravik.priravik.feature.loader.LoaderActivity
import com.google.firebase.messaging.RemoteMessage
import com.priravik.feature.push.google.PushService
import com.priravik.priravik.feature.receivers.NotificationBroadcastReceiver
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.AppHarness

/** Push messages and tokens, handed to the app's messaging service as Firebase Messaging hands them. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    @get:Rule val harness = AppHarness()

    /**
     * Because this is a getter, each access builds and creates a new service.
     */
    private val service get() = Robolectric.buildService(PushService::class.java).create().get()

    @Test
    fun aPushMessageShowsANotificationWhoseButtonOpensItsScreenAndWhoseSwipeForgetsIt() {
        harness.signIn()
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("id", "m-1")
            putString("messagetype", "INFO")
            putString("message", "Your driver is near")
            // params holds the display details as JSON; its one button of type open becomes the
            // notification's single action.
            putString("params", """{"DisplayType":3,"Title":"Driver","Buttons":[{"Text":"Open","Type":"open"}]}""")
        }))
        val notifications = shadowOf(harness.app.getSystemService(NotificationManager::class.java))
        harness.idleUntil { notifications.allNotifications.isNotEmpty() }
        val notification = notifications.allNotifications.single()

        // savedIntent is the intent the PendingIntent was built from.
        val open = shadowOf(notification.actions.single().actionIntent).savedIntent
        assertEquals(LoaderActivity::class.java.name, open.component?.className)
        // The key-only getParcelableExtra is deprecated on newer APIs, so its warning is
        // suppressed.
        @Suppress("DEPRECATION") val message = open.getParcelableExtra<PushMessage>("extraPushMessage")!!
        assertEquals("Your driver is near", message.text)

        val swipe = shadowOf(notification.deleteIntent).savedIntent
        assertEquals(NotificationBroadcastReceiver::class.java.name, swipe.component?.className)
        // The swipe intent lists only this message's uuid.
        assertEquals(listOf(message.uuid), swipe.getStringArrayListExtra(NotificationBroadcastReceiver.uuidListKey))
    }

    @Test
    fun aNewTokenReachesTheServer() {
        harness.signIn()
        service.onNewToken("token-1")
        // The token is looked up under +79990000001, the phone the argument-less signIn() uses in
        // this check.
        harness.idleUntil { harness.server.pushToken("+79990000001") == "token-1" }
    }
}
