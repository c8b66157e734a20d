/*
 * Exercises work the app does outside a visible screen: the tracking service through a trip's
 * statuses, the tap on its notification, bursts of pushed statuses, the first-launch login
 * reminder alarm, push messages handled by PushService, and the pickup taken from the device's
 * location. Robolectric records services and activities the app asks to start instead of running
 * them, so each test builds them itself from those recorded intents. The server moves an order on
 * with tick(), and the tests poll the shadow NotificationManager or views until the app has caught
 * up. tracked(), titled() and shown() read notifications by id or title, so checks follow what a
 * user would see.
 */
package com.priravik.priravik.feature.services

import android.app.KeyguardManager
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import com.priravik.priravik.R
import com.priravik.priravik.feature.order.OrderPanelFragment
import android.media.MediaPlayer
import app.notification.SoundManager
import org.robolectric.shadows.ShadowMediaPlayer
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.priravik.feature.push.google.PushService
import com.priravik.feature.notification.ui.NotificationActionActivity
import com.priravik.priravik.feature.core.BaseActivity2
import com.priravik.priravik.feature.login.LoginActivity
import com.priravik.priravik.feature.main.MainActivityV2
import com.priravik.priravik.feature.receivers.ScheduledNotificationReceiver
import com.priravik.priravik.feature.splash.SplashScreen
import com.priravik.priravik.feature.trip.TripActivity
import org.junit.Assert.assertEquals
import com.priravik.priravik.feature.services.tracking.TrackingService
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.AppHarness

/** The app's background work: the trip's tracking service and the notifications' actions. */
@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    @get:Rule val harness = AppHarness()
    private val server get() = harness.server
    private val app get() = harness.app
    private val phone = "+79990000077"

    @Test
    fun theTrackingServiceFollowsTheActiveTripAndStopsWhenItEnds() {
        harness.signIn(phone)
        server.setStepMillis(0)
        harness.launchMain()
        harness.awaitSocketAndTrips(phone)
        val id = server.placeOrder(phone, doubleArrayOf(-23.5505, -46.6333), doubleArrayOf(-23.5560, -46.6400))
        val service = trackingService()
        val seen = mutableListOf<String>()
        // At most 40 ticks: each step waits for the notification title to equal the server's
        // current StatusText before ticking again, and seen keeps only titles that differ from the
        // one before.
        for (step in 0 until 40) {
            if (server.order(id).get("Status").asString == "CLOSED") break
            val expected = server.order(id).get("StatusText").asString
            harness.idleUntil { tracked() == expected }
            if (seen.lastOrNull() != expected) seen += expected
            server.tick()
        }
        // Once the order is CLOSED, the service must stop itself; a trip not closed within 40
        // steps leaves this wait unmet.
        harness.idleUntil { shadowOf(service).isStoppedBySelf }
        assertTrue(seen.toString(), seen.containsAll(listOf("Looking for a car", "The driver is on the way", "On the way")))
    }

    @Test
    fun theRidesNotificationTappedWithTheAppLeftOpensTheRidesTripScreen() {
        harness.signIn(phone)
        server.setStepMillis(0)
        val main = harness.launchMain()
        harness.awaitSocketAndTrips(phone)
        val id = server.placeOrder(phone, doubleArrayOf(-23.5505, -46.6333), doubleArrayOf(-23.5560, -46.6400))
        trackingService()
        // Ticks until a driver is set, then waits for the notification to show that status before
        // leaving the app.
        while (server.order(id).get("Status").asString != "DRIVER_SET") server.tick()
        harness.idleUntil { tracked() == "The driver is on the way" }
        // Home, then the notification's tap: the system brings the main screen back with its intent.
        main.pause().stop()
        // count() forces the lazy sequence, draining the activities main had started, so the scan
        // below sees only those started after the tap.
        generateSequence { shadowOf(main.get()).nextStartedActivity }.count()
        // Sending the tracking notification's content intent records a start of the main screen on
        // the application's shadow.
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(4243).contentIntent.send()
        val tapped = shadowOf(app).nextStartedActivity
        assertEquals(MainActivityV2::class.java.name, tapped.component?.className)
        // The tapped intent is delivered to the existing main screen through onNewIntent, as when
        // the system brings it back.
        main.restart().newIntent(tapped).resume()
        var opened: Intent? = null
        harness.idleUntil {
            opened = generateSequence { shadowOf(main.get()).nextStartedActivity }.firstOrNull { it.component?.className == TripActivity::class.java.name }
            opened != null
        }
        // The ride's trip screen, which follows it on.
        val trip = Robolectric.buildActivity(TripActivity::class.java, opened).setup().get()
        fun shown() = trip.findViewById<TextView>(R.id.tvStatus).text.toString()
        harness.idleUntil { shown() == "The driver is on the way" }
        // Ticks past DRIVER_SET; the screen must then show whatever status the server reached
        // next.
        while (server.order(id).get("Status").asString == "DRIVER_SET") server.tick()
        harness.idleUntil { shown() == server.order(id).get("StatusText").asString }
    }

    /** The tracking service that the app starts for its active trip, as the system starts it. */
    private fun trackingService(): TrackingService {
        var start: Intent? = null
        harness.idleUntil {
            start = generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.component?.className == TrackingService::class.java.name }
            start != null
        }
        // Creates the service and sends one start command with flags 0 and start id 1, as the
        // system would after the app's start request.
        return Robolectric.buildService(TrackingService::class.java, start).create().startCommand(0, 1).get()
    }

    /** The status that the tracking notification shows. */
    private fun tracked() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(4243)?.extras?.getCharSequence("android.title")?.toString()

    /** The dispatcher's statuses pushed one right after another (a far driver's moves, then waiting): the app ends on the last one sent. */
    @Test
    fun statusesPushedInABurstLeaveTheTripAtTheLastOne() {
        harness.signIn(phone)
        server.setStepMillis(0)
        // Thirty past trips, which each save of the trips reads and writes again.
        val past = (0 until 30).map { server.placeOrder(phone, doubleArrayOf(-23.5505, -46.6333), doubleArrayOf(-23.5560, -46.6400)) }
        while (past.any { server.order(it).get("Status").asString != "CLOSED" }) server.tick()
        harness.launchMain()
        harness.awaitSocketAndTrips(phone)
        // A pickup some 20 km south of the city's drivers: the driver's way there is some thirty moves.
        val id = server.placeOrder(phone, doubleArrayOf(-23.74, -46.6333), doubleArrayOf(-23.75, -46.64))
        trackingService()
        // Each step as soon as the app's main thread has run what the last one brought.
        while (server.order(id).get("Status").asString != "WAIT_CLIENT") {
            server.tick()
            shadowOf(android.os.Looper.getMainLooper()).idle()
        }
        // After the burst the notification must show the last status, not an earlier one that
        // finished late.
        harness.idleUntil { tracked() == "The driver is waiting" }
    }

    @Test
    fun theLoginReminderSetAtTheFirstLaunchShowsWhenItsAlarmFiresAndItsTapLeadsToTheLogin() {
        // A new process: its first activity starts the app's dependencies (statics outlive a test here).
        BaseActivity2::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, true)
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Launching the splash from the launcher intent is what schedules the reminder alarm.
        Robolectric.buildActivity(SplashScreen::class.java, launcher).setup()
        // The next day the reminder comes while the phone is locked.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Exactly one scheduled alarm must target ScheduledNotificationReceiver; single() throws
        // if there are none or several.
        val reminder = alarms.scheduledAlarms.single {
            shadowOf(it.operation).savedIntent.component?.className == ScheduledNotificationReceiver::class.java.name
        }
        alarms.fireAlarm(reminder)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        harness.idleUntil { notifications.allNotifications.isNotEmpty() }
        // The notification's tap reopens the app through its launcher component.
        val open = shadowOf(notifications.allNotifications.single().contentIntent).savedIntent
        assertEquals(launcher.component, open.component)
        // Its tap opens the splash, which leads to the login.
        Robolectric.buildActivity(SplashScreen::class.java, open).setup()
        // No sign-in happens in this test, so the splash started from the reminder leads to the
        // login screen.
        harness.idleUntil { generateSequence { shadowOf(app).nextStartedActivity }.any { it.component?.className == LoginActivity::class.java.name } }
    }

    /** The notifications shown with [title]: a ride's, left by the service of a test before, may lie beside them. */
    private fun titled(title: String) = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .filter { it.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)?.toString() == title }

    /** The one notification with [title], once shown. */
    private fun shown(title: String): android.app.Notification {
        harness.idleUntil { titled(title).isNotEmpty() }
        // single() throws if two notifications share the title, so each test uses its own.
        return titled(title).single()
    }

    @Test
    fun aSwipedDialogNotificationIsForgotten() {
        harness.signIn(phone)
        // The message arrives as FCM would deliver it, straight to a built PushService.
        Robolectric.buildService(PushService::class.java).create().get().onMessageReceived(RemoteMessage(Bundle().apply {
            putString("id", "d-1")
            putString("messagetype", "INFO")
            putString("message", "Rate your trip")
            putString("params", """{"DisplayType":3,"Title":"Trip"}""")
            putString("content", """{"Type":"3","Title":"Trip"}""")
        }))
        // The delete intent is what a swipe fires; it goes to the receiver that forgets the
        // message.
        shown("Trip").deleteIntent.send()
        // The receiver deletes the stored message, and the app takes down what it showed for it.
        harness.idleUntil { titled("Trip").isEmpty() }
    }

    @Test
    fun theNotificationActionScreenRecordsAStoredMessagesButtonAndCloses() {
        harness.signIn(phone)
        Robolectric.buildService(PushService::class.java).create().get().onMessageReceived(RemoteMessage(Bundle().apply {
            putString("id", "b-1")
            putString("messagetype", "INFO")
            putString("message", "Your card expires soon")
            putString("params", """{"DisplayType":3,"Title":"Card","Buttons":[{"Text":"Renew","Type":"renew"}]}""")
        }))
        // The message's stored uuid is read from the delete intent's extra list, which holds one
        // entry for one message.
        val uuid = shadowOf(shown("Card").deleteIntent).savedIntent.getStringArrayListExtra("extraUuidList")!!.single()
        val action = Robolectric.buildActivity(NotificationActionActivity::class.java,
            NotificationActionActivity.createIntent(app, uuid, "renew", "", "", false)).setup().get()
        // The screen records the button's type through the server and finishes on its own; the
        // served action list is checked after that.
        harness.idleUntil { action.isFinishing }
        assertTrue(server.actionsServed().contains("SendPushAction"))
    }

    @Test
    fun aMessageWithASoundStartsTheSoundServiceWhichPlaysIt() {
        harness.signIn(phone)
        // Every media source reports a 1000 ms duration and prepares with no delay, so the player
        // can start at once.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        Robolectric.buildService(PushService::class.java).create().get().onMessageReceived(RemoteMessage(Bundle().apply {
            putString("id", "s-1")
            putString("messagetype", "INFO")
            putString("message", "Your driver is waiting")
            putString("params", """{"DisplayType":3,"Title":"Driver","Sound":1}""")
        }))
        var start: Intent? = null
        harness.idleUntil {
            start = generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.component?.className == PlaySoundService::class.java.name }
            start != null
        }
        val service = Robolectric.buildService(PlaySoundService::class.java, start).create().startCommand(0, 1).get()
        // SoundManager's private player is read by reflection; it is null if no sound was loaded,
        // which fails the assert.
        val player = SoundManager::class.java.getDeclaredField("player").apply { isAccessible = true }.get(service.soundManager) as MediaPlayer?
        assertTrue(player?.isPlaying == true)
    }

    @Test
    fun theOrderPanelsPickupIsWhereThePhoneIs() {
        harness.signIn(phone)
        // The phone's GPS puts it in the north-west of the account's city, away from the centre's streets.
        val here = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -23.52; longitude = -46.67; accuracy = 10f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(here)
        // The expected pickup title is fetched from the server's GetNearestAddress for the same
        // coordinates the GPS reports.
        val expected = java.net.URL("${server.apiUrl}GetNearestAddress?lat=${here.latitude}&lon=${here.longitude}").readText()
            .let { com.google.gson.JsonParser.parseString(it).asJsonObject["Point"].asJsonObject["Title"].asString }

        val main = harness.launchMain().get()
        fun pickup() = main.supportFragmentManager.findFragmentById(R.id.fragment_container)?.childFragmentManager?.fragments
            ?.filterIsInstance<OrderPanelFragment>()?.firstOrNull()?.view?.let { it.findViewById<View>(R.id.rpv_from)?.findViewById<TextView>(R.id.tv_title)?.text?.toString() }
        // startsWith allows the panel to show more text after the address title.
        harness.idleUntil { pickup()?.startsWith(expected) == true }
    }
}
