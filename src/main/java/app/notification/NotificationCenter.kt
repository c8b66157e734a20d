/*
 * Turns stored push messages into Android notifications and keeps them in step with local storage,
 * with sound, vibration and expiry timers. New messages enter through processNewPushMessage, which
 * checks the order status, show limits and lifetime before saving them. Each PushMessages data
 * change, picture cache update or gson update runs onDataChanged, which reloads all messages and
 * calls updateNotifications. updateNotifications posts grouped or single notifications and cancels
 * the ones no longer needed. Separately, showActiveNotification and showOrderStatusNotification
 * manage two fixed-id notifications, and all timers run as coroutines in one Main-thread scope.
 */
package app.notification

import app.analytics.NotificationAnalytics2
import app.analytics.PushAnalytics
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Vibrator
import android.util.Pair
import androidx.core.app.NotificationManagerCompat
import cache.MemoryCache
import com.priravik.base.R
import com.priravik.priravik.PriravikApplication
import com.priravik.priravik.feature.loader.LoaderActivity
import com.priravik.priravik.feature.main.MainActivityV2
import com.priravik.priravik.feature.notifications.NotificationsActivity
import com.priravik.priravik.feature.receivers.NotificationBroadcastReceiver
import com.priravik.priravik.feature.services.PlaySoundService
import com.priravik.priravik.feature.services.tracking.TrackingService
import com.priravik.tools.MiUiHelper
import app.repository.DataObserver
import app.repository.DataType
import data.GsonProvider
import app.repository.LocalDataSource
import images.TextImageGenerator
import app.interactor.PushMessagesInteractor
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import listeners.UpdateListener
import notifications.NotificationAction
import account.storage.PictureCache
import account.storage.ImagePriority
import app.model.PushMessage
import pushmessages.PushMessageButton
import pushmessages.PushMessageConverter
import pushmessages.PushMessageParams
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.math.abs
import java.util.ArrayList
import java.util.Calendar
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.Random

/**
 * Receives storage, picture cache and gson updates as listener, and owns the job handles and
 * notification ids that later calls must cancel.
 */
class NotificationCenter(
    private var appContext: Context,
    gson: GsonProvider,
    private val pushMessagesInteractor: PushMessagesInteractor,
    private val newLocalDataSource: LocalDataSource,
    private val pictureCache: PictureCache,
    private val memoryCache: MemoryCache,
    private val soundManager: SoundManager,
    private val notificationAnalytics: NotificationAnalytics2,
    private val universalDialogAnalytics: PushAnalytics) : DataObserver, UpdateListener {

    companion object

    /**
     * The notification last posted under id 4242 by showActiveNotification, paired with its tag so
     * getActiveNotification can return it only to a caller asking with the same tag.
     */
    private var activeNotification: Pair<Notification, String>? = null
    /**
     * Ids of new messages whose sound has not played yet. processNewPushMessage adds them, and the
     * first notification built for a tag, or the foreground sound path, removes it.
     */
    private val activeTags: MutableList<String> = Collections.synchronizedList(ArrayList())
    /**
     * Ids posted by the previous updateNotifications pass. The next pass cancels any of them that
     * it does not keep.
     */
    private val shownNotificationIds: MutableList<Int> = ArrayList()
    /**
     * One expiry coroutine per message id. updateNotifications cancels and drops the entries whose
     * message is no longer stored.
     */
    private val expiryJobs: MutableMap<String, Job?> = HashMap()
    private var refreshJob: Job? = null
    private var soundJob: Job? = null
    private var orderStatusJob: Job? = null
    /**
     * With SupervisorJob, one failing child does not cancel the other timers. The handler only
     * prints the error.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main + CoroutineErrorHandler())
    /**
     * Stays true until the first load, so loadInitialData triggers at most one reload.
     */
    private var initialLoadPending = true

    /**
     * Storage changes arrive through onDataChanged. Picture cache and gson updates arrive through
     * onUpdate, which also ends in onDataChanged.
     */
    init {
        newLocalDataSource.addDataObserver(this, DataType.PushMessages)
        pictureCache.addListener(this)
        gson.addListener(this)
    }

    @Suppress("MemberVisibilityCanBePrivate")
    fun isSoundJobActive(): Boolean {
        // Non-null from the first showActiveNotification call until clear(), so it reports whether
        // an active notification is being managed, not whether a sound is playing.
        return soundJob != null
    }

    fun clear() {
        refreshJob?.cancel()
        refreshJob = null
        soundJob?.cancel()
        soundJob = null
        // 4242 is the id under which showActiveNotification posts its notification.
        NotificationManagerCompat.from(contextOf()).cancel(4242)
        activeNotification = null
    }

    fun cancelOrderStatus() {
        orderStatusJob?.cancel()
        orderStatusJob = null
        // 424242 is the id used by showOrderStatusNotification.
        NotificationManagerCompat.from(contextOf()).cancel(424242)
    }

    /**
     * Returns whether an already stored message should stay. Expired or status-mismatched messages
     * are closed or deleted, and the method returns false for them.
     */
    suspend fun processExistingPushMessage(pushMessage: PushMessage): Boolean {
        // A message without params is kept without any checks.
        val notificationParams = pushMessage.params ?: return true
        if (notificationParams.lifetime > 0) {
            // Lifetime is in seconds and age in milliseconds. For example, lifetime 30 and age
            // 12000 ms gives 12 s, which is below 30, so the message is not expired yet.
            if (notificationParams.lifetime <= PushMessage.ageMillis(pushMessage) / 1000) {
                pushMessagesInteractor.closeMessage(pushMessage, PushMessage.CREATOR.Status.expired(), null)
                val messageId = pushMessage.id ?: return false
                // Deletes by id first. Only when nothing was deleted does it fall back to deleting
                // by messageId.
                val deleted = newLocalDataSource.deletePushMessages(listOf(messageId))
                if (!deleted) {
                    val rideId = pushMessage.messageId
                    if (rideId != null) {
                        newLocalDataSource.deletePushMessagesByMessageIds(listOf(rideId))
                    }
                }
                return false
            }
            // With the numbers above, 30 * 1000 - 12000 = 18000 ms until the expiry job runs.
            val delayMs = (notificationParams.lifetime * 1000 - PushMessage.ageMillis(pushMessage)).toInt()
            // Schedules only when this id has no job yet, so repeated processing of the same
            // stored message does not stack timers.
            if (expiryJobs[pushMessage.id ?: ""] == null) {
                expiryJobs[pushMessage.id ?: ""] = getExpiredPushMessageJob(pushMessage, notificationParams, delayMs.toLong())
            }
        }
        // False means the order's trip status no longer matches the message.
        val isUnread = checkPushMessageStatus(pushMessage)
        if (!isUnread) {
            val rideId = pushMessage.messageId
            if (rideId != null) {
                newLocalDataSource.deletePushMessagesByMessageIds(listOf(rideId))
            }
            return false
        }
        if (notificationParams.sound != 0) {
            PlaySoundService.start(contextOf(), SoundManager.SoundType.MESSAGE)
        }
        return true
    }

    /**
     * Handles an incoming message: status check, show limit, sound and expiry timer, then delete
     * commands or saving. Displaying is left to updateNotifications.
     */
    suspend fun processNewPushMessage(pushMessage: PushMessage) {
        // Marks the message so the first notification built for it plays the new-message sound.
        pushMessage.id?.takeIf { it.isNotEmpty() }?.let { activeTags.add(it) }
        val notificationParams = pushMessage.params
        if (notificationParams != null) {
            val isUnread = checkPushMessageStatus(pushMessage)
            if (isUnread) {
                val maxCount = notificationParams.maxShowCount
                if (maxCount != null && maxCount > 0) {
                    val currentCount = newLocalDataSource.getCountByType(pushMessage.type)
                    // For example, with maxShowCount 3, a stored count of 3 drops the message,
                    // while a count of 2 lets it through and raises the count to 3.
                    if (maxCount <= currentCount) return
                    newLocalDataSource.incrementCounter(pushMessage.type, 1)
                }
            } else {
                // A message whose status no longer matches is not saved, and earlier entries with
                // its messageId are removed.
                val rideId = pushMessage.messageId ?: return
                newLocalDataSource.deletePushMessagesByMessageIds(listOf(rideId))
                return
            }
            if (notificationParams.sound != 0) {
                PlaySoundService.start(contextOf(), SoundManager.SoundType.MESSAGE)
            }
            // Display types 1 and 2 without a lifetime get a default of 10 seconds, so their
            // expiry job fires after 10000 ms.
            if (notificationParams.lifetime <= 0 && (notificationParams.displayType == 1 || notificationParams.displayType == 2)) {
                notificationParams.lifetime = 10
                pushMessage.params = notificationParams
            }
            if (notificationParams.lifetime > 0) {
                // Unlike processExistingPushMessage, this replaces any job stored under the same
                // id.
                expiryJobs[pushMessage.id ?: ""] = getExpiredPushMessageJob(pushMessage, notificationParams, notificationParams.lifetime * 1000L)
            }
        }
        // Empty text stops here for all but delete commands, after the expiry job and show counter
        // above were already set.
        if (pushMessage.text.isNullOrEmpty() && pushMessage.type != "DELETE" && pushMessage.type != "DELETE_ALL") return
        when (pushMessage.type) {
            "DELETE" -> {
                // DELETE removes the stored messages with this messageId and saves nothing.
                val rideId = pushMessage.messageId ?: return
                newLocalDataSource.deletePushMessagesByMessageIds(listOf(rideId))
                return
            }
            "DELETE_ALL" -> {
                newLocalDataSource.clearPushMessages()
                return
            }
        }
        // Analytics are reported before the message is saved.
        universalDialogAnalytics.onPushMessage(pushMessage)
        newLocalDataSource.savePushMessages(listOf(pushMessage))
    }

    /**
     * Returns false only when the message has params and its matchesStatus rejects the stored
     * trip's status. Without an orderId or params, it returns true.
     */
    private suspend fun checkPushMessageStatus(pushMessage: PushMessage): Boolean {
        val rideId = pushMessage.orderId
        if (rideId.isNullOrEmpty()) return true
        // The return false inside the inline block leaves the whole method. Any exception, such as
        // a non-numeric orderId failing toLong, is caught and ends in true.
        runCatching {
            val notificationParams = pushMessage.params ?: return@runCatching
            val statusItem = newLocalDataSource.getTrip(rideId.toLong())
            if (!notificationParams.matchesStatus(statusItem?.status)) return false
        }
        return true
    }

    fun loadInitialData() {
        // onDataChanged also clears the flag, so after any data change this call does nothing.
        if (initialLoadPending) {
            initialLoadPending = false
            onDataChanged(DataType.PushMessages)
        }
    }

    /**
     * Reposts the active notification under 4242 now or after the delay. It does nothing unless
     * showActiveNotification has run and clear() has not.
     */
    fun refreshActiveNotification(delayMillis: Long) {
        if (isSoundJobActive() && activeNotification != null) {
            if (delayMillis <= 0L) {
                NotificationHelper.postNotification(contextOf(), 4242, activeNotification?.first)
                return
            }
            refreshJob = scope.launch {
                delay(delayMillis)
                activeNotification?.first?.let { NotificationHelper.postNotification(contextOf(), 4242, it) }
                refreshJob = Job(soundJob)
                refreshJob?.start()
            }
        }
    }

    /**
     * Schedules a LOGIN reminder message for tomorrow. A null context skips it, and any error in
     * building or scheduling is swallowed.
     */
    fun sendLoginReminder(context: Context?) {
        if (context == null) return
        runCatching {
            val map = HashMap<String, String>()
            // A random number plus 10000, used as the message id of the reminder.
            val id = (Random().nextInt() + 10000).toString()
            map["messageid"] = id
            map["messagetype"] = "LOGIN"
            map["message"] = registrationReminderText(context, "LOGIN")
            val message = PushMessage(map)
            val alarm = Calendar.getInstance()
            alarm.add(Calendar.DAY_OF_YEAR, 1)
            alarm.set(Calendar.HOUR_OF_DAY, 12)
            // Tomorrow at hour 12 keeps the current minutes and seconds. Called at 15:40, this
            // gives tomorrow 12:40, a delay of about 21 hours.
            AppUtils.scheduleNotification(context, 72611657, PushMessageConverter.convert(message, PushMessage.Source.Dialogue), alarm.timeInMillis - Calendar.getInstance().timeInMillis)
        }
    }

    /**
     * Replaces the active notification. It cancels the pending refresh and sound, posts under
     * 4242, remembers the notification with its tag, and five seconds later vibrates and plays the
     * optional sound.
     */
    fun showActiveNotification(
        notification: Notification,
        tag: String = "",
        restoreIfDelete: Boolean = true,
        vibration: Boolean = true,
        soundType: SoundManager.SoundType? = null
    ) {
        refreshJob?.cancel()
        soundJob?.cancel()
        // Dismissing the notification sends a broadcast to NotificationBroadcastReceiver. The
        // restore flag is added only when restoreIfDelete is true.
        notification.deleteIntent = broadcastIntent(restoreIfDelete)
        refreshJob = null
        NotificationHelper.postNotification(contextOf(), 4242, notification)
        activeNotification = Pair.create(notification, tag)
        soundJob = scope.launch {
            delay(5000L)
            // The pattern waits 0 ms, then alternates 300 ms on and 300 ms off. The -1 means it
            // plays once without repeating. Silent mode skips the vibration.
            if (vibration && !DeviceUtils.isSilentMode(contextOf())) {
                runCatching {
                    val vibrator = contextOf().getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                    vibrator?.vibrate(longArrayOf(0, 300, 300, 300, 300), -1)
                }
            }
            if (soundType != null) {
                soundManager.play(soundType)
            }
            soundJob?.start()
            soundJob = Job(soundJob)
            soundJob?.start()
        }
    }

    /**
     * Posts under 424242 and removes the notification after lifetimeMillis, 5000 ms by default. A
     * new call cancels the previous removal timer first.
     */
    fun showOrderStatusNotification(notification: Notification, lifetimeMillis: Long = 5000L) {
        orderStatusJob?.cancel()
        orderStatusJob = null
        NotificationHelper.postNotification(contextOf(), 424242, notification)
        if (orderStatusJob == null || orderStatusJob?.isCancelled == true) {
            orderStatusJob = scope.launch {
                delay(lifetimeMillis)
                NotificationManagerCompat.from(contextOf()).cancel(424242)
            }
        }
    }

    /**
     * Reloads all stored messages on the Main scope and rebuilds the notifications from them.
     * Other data types are ignored.
     */
    override fun onDataChanged(dataType: DataType) {
        if (dataType == DataType.PushMessages) {
            initialLoadPending = false
            scope.launch {
                val pushMessages = newLocalDataSource.getPushMessages()
                updateNotifications(pushMessages)
            }
        }
    }

    /**
     * Null arguments are ignored, and errors from cancelling are swallowed.
     */
    fun cancelScheduledNotification(context: Context?, id: Int?) {
        if (context != null && id != null) {
            runCatching {
                AppUtils.cancelScheduledNotification(context, id)
            }
        }
    }

    /**
     * Installed in the scope so exceptions from its coroutines are printed instead of reaching the
     * default handler.
     */
    private class CoroutineErrorHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler.Key), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            exception.printStackTrace()
        }
    }

    fun getActiveNotification(tag: String): Notification? {
        val active = activeNotification
        return if (active != null && tag == active.second) active.first else null
    }

    /**
     * Only the LOGIN type with a context gets the localized reminder text. Any other case returns
     * an empty text.
     */
    fun registrationReminderText(context: Context?, type: String): String {
        var text = ""
        if ("LOGIN" == type && context != null) {
            text = context.getString(R.string.registration_reminder)
        }
        return text
    }

    override fun onUpdate() {
        onDataChanged(DataType.PushMessages)
    }

    /**
     * Brings the notification shade in line with the stored list. It prunes expiry jobs, starts or
     * stops the sound service, posts notifications when needed, and cancels the ids it no longer
     * keeps.
     */
    private fun updateNotifications(pushMessages: List<PushMessage>) {
        val iterator = expiryJobs.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            // Jobs whose message is still stored stay. The others are cancelled and removed while
            // iterating.
            if (pushMessages.any { it.id == entry.key }) continue
            entry.value?.cancel()
            iterator.remove()
        }
        // The sound service keeps running while any stored message has sound set, and stops once
        // none does.
        val hasSound = pushMessages.any { pushMessage ->
            val notificationParams = pushMessage.params
            notificationParams != null && notificationParams.sound != 0
        }
        if (hasSound) {
            PlaySoundService.start(contextOf(), SoundManager.SoundType.MESSAGE)
        } else {
            PlaySoundService.stop(contextOf())
        }
        var ids: List<Int>? = null
        // In the foreground with the screen unlocked, notifications are posted only when the first
        // message has display type 3.
        if (AppUtils.isAppInForeground(contextOf()) && !AppUtils.isScreenLocked(contextOf())) {
            if (pushMessages.isNotEmpty() && pushMessages[0].params?.displayType == 3) {
                ids = showGroupedNotifications(pushMessages)
            } else {
                // no notifications are posted here, only the sound of new messages is played
                var playSound = false
                for (pushMessage in pushMessages) {
                    val tag = pushMessage.id
                    if (!tag.isNullOrEmpty() && activeTags.contains(tag)) {
                        activeTags.remove(tag)
                        playSound = true
                    }
                }
                if (playSound) {
                    soundManager.play(SoundManager.SoundType.MESSAGE, false)
                }
            }
        } else {
            // In the background or on a locked screen, every eligible message is posted.
            ids = showGroupedNotifications(pushMessages)
        }
        // ids of the notifications that must stay visible
        val keptIds = ids ?: ArrayList<Int>().also { list ->
            for (pushMessage in pushMessages) {
                val orderId = pushMessage.orderId
                if (!orderId.isNullOrEmpty()) {
                    if (!list.contains(abs(orderId.hashCode()))) {
                        list.add(abs(orderId.hashCode()))
                    }
                } else if (!list.contains(abs(pushMessage.hashCode()))) {
                    list.add(abs(pushMessage.hashCode()))
                }
            }
        }
        val mgr = NotificationManagerCompat.from(contextOf())
        // Cancels notifications from the previous pass that are not kept, then records the kept
        // ids for the next pass.
        for (id in shownNotificationIds) {
            if (!keptIds.contains(id)) {
                mgr.cancel(id)
            }
        }
        shownNotificationIds.clear()
        shownNotificationIds.addAll(keptIds)
    }

    /**
     * Posts one notification per distinct orderId, with id abs(orderId.hashCode()), and one per
     * message without an orderId that hasNotification and has an id, with id abs(hashCode()). For
     * example, two messages for order "17" plus one without an order give two notifications.
     * Returns the posted ids.
     */
    private fun showGroupedNotifications(pushMessages: List<PushMessage>): List<Int> {
        val orderIds = HashSet<String>()
        for (pushMessage in pushMessages) {
            val orderId = pushMessage.orderId
            if (!orderId.isNullOrEmpty()) {
                orderIds.add(orderId)
            }
        }
        val mgr = NotificationManagerCompat.from(contextOf())
        // With nothing tracked yet and no active or order status notification showing, every
        // notification of this app is removed.
        if (shownNotificationIds.isEmpty() && activeNotification == null && orderStatusJob?.isActive != true) {
            mgr.cancelAll()
        }
        val ids = ArrayList<Int>()
        for (orderId in orderIds) {
            val id = abs(orderId.hashCode())
            // Only displayable messages of this order go into the group. An order with none of
            // them yields null and posts nothing.
            val notification = buildGroupNotification(id, orderId, filterByOrderId(filterDisplayable(pushMessages), orderId))
            if (notification != null) {
                // Analytics track the first message of the order, whether or not it is
                // displayable.
                pushMessages.firstOrNull { it.orderId == orderId }?.let { notificationAnalytics.trackNotificationShown(it) }
                NotificationHelper.postNotification(contextOf(), id, notification)
                ids.add(id)
            }
        }
        for (i in pushMessages.indices) {
            val pushMessage = pushMessages[i]
            if (pushMessage.orderId.isNullOrEmpty() && pushMessage.hasNotification) {
                if (!pushMessage.id.isNullOrEmpty()) {
                    val notificationParams = pushMessage.params
                    val id = abs(pushMessage.hashCode())
                    // Display type 3 builds the heads-up variant with buttons.
                    val notification = buildSingleNotification(id, pushMessage, notificationParams != null && notificationParams.displayType == 3)
                    if (notification != null) {
                        notificationAnalytics.trackNotificationShown(pushMessage)
                        NotificationHelper.postNotification(contextOf(), id, notification)
                        ids.add(id)
                    }
                }
            }
        }
        return ids
    }

    /**
     * Messages with a null orderId never match.
     */
    private fun filterByOrderId(list: List<PushMessage>, filter: String): List<PushMessage> = list.filter { notification ->
        notification.orderId?.let { it == filter } ?: false
    }

    private fun filterDisplayable(list: List<PushMessage>): List<PushMessage> = list.filter { it.hasNotification }

    /**
     * Uses the plural format for more than one message, filled with the app name.
     */
    private fun buildSummaryTitle(ctx: Context, size: Int): String {
        val messagesFromString = ctx.getString(if (size > 1) R.string.MessagesFromFmt else R.string.MessageFromFmt)
        val appName = ctx.getString(R.string.app_name)
        return String.format(messagesFromString, appName)
    }

    /**
     * Builds one notification for all messages of an order. It opens the app with the ride id and
     * plays the sound only when a message still had it pending. Returns null for an empty list.
     */
    private fun buildGroupNotification(notificationId: Int, orderId: String, list: List<PushMessage?>): Notification? {
        if (list.isEmpty()) return null
        // only the first message still waiting for its sound makes the notification audible
        var needsSound = false
        for (additionalNotificationMessage in list) {
            val tag = additionalNotificationMessage?.id
            if (!tag.isNullOrEmpty() && activeTags.contains(tag)) {
                activeTags.remove(tag)
                needsSound = true
                break
            }
        }
        val messages = list.subList(0, list.size).toList()
        val pushMessage = messages[0]
        contextOf().packageManager
        // While TrackingService runs, the main activity is opened directly. Otherwise the launcher
        // intent is used.
        var intent: Intent? = if (TrackingService.isRunning(contextOf())) Intent(contextOf(), MainActivityV2::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) else launchIntent(contextOf())
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            intent.putExtra("ride_id_extra", orderId)
        } else {
            // Without a launcher intent, an empty Intent is used and the ride id is not attached.
            intent = Intent()
        }
        // Each notification id gets its own PendingIntent as request code, so the ride id of one
        // order does not replace another's.
        val pendingIntent = PendingIntent.getActivity(contextOf(), notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // The title comes from the first message's params, or the summary title when that is
        // empty.
        val title = pushMessage?.params?.title?.takeIf { it.isNotEmpty() } ?: buildSummaryTitle(contextOf(), messages.size)
        val text: String
        if (pushMessage?.type == "CLI_CHAT") {
            val chatMessages = messages.filter { it?.type == "CLI_CHAT" }
            val textList = chatMessages.mapNotNull { item ->
                val spannable = item?.text
                if (spannable != null && spannable.isNotEmpty()) spannable.toString() else null
            }
            // Several non-empty chat texts are joined with "<br>". Otherwise only the first
            // message's text is shown.
            text = if (textList.size > 1) textList.joinToString("<br>") else (pushMessage?.text ?: "").toString()
        } else {
            text = (pushMessage?.text ?: "").toString()
        }
        return NotificationHelper.createNotification(
            contextOf(),
            false,
            title,
            text,
            null,
            null,
            null,
            null,
            null,
            null,
            pendingIntent,
            null,
            deleteIntent(messages),
            ArrayList<NotificationAction>(),
            "1",
            if (needsSound) Uri.parse("android.resource://" + contextOf().packageName + "/" + R.raw.message_new) else null,
            null,
            "alarm",
            false,
            true,
            longArrayOf(0, 300, 300, 300, 300),
        )
    }

    /**
     * The fixed request code 4242 with FLAG_UPDATE_CURRENT means each call replaces the extras of
     * the previous PendingIntent.
     */
    private fun broadcastIntent(restore: Boolean): PendingIntent {
        val intent = Intent(contextOf(), NotificationBroadcastReceiver::class.java)
        intent.putExtra(NotificationBroadcastReceiver.activeMessageKey, true)
        if (restore) intent.putExtra(NotificationBroadcastReceiver.restoreActiveMessageKey, true)
        intent.action = contextOf().packageName + ".NOTIFICATION_CANCELLED"
        return PendingIntent.getBroadcast(contextOf(), 4242, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * Built anew on every call from the current locale, so texts follow a language change without
     * recreating this class.
     */
    private fun contextOf(): Context {
        return AppUtils.localizedContext(appContext, LanguageHandler.getInstance().currentLocale)
    }

    /**
     * Builds one message's notification. It returns null while a banner or icon URL is set but the
     * image is not cached yet. A later onUpdate from pictureCache reruns onDataChanged.
     */
    private fun buildSingleNotification(notificationId: Int, pushMessage: PushMessage, isHeadsUp: Boolean): Notification? {
        var needsSound = false
        val tag = pushMessage.id
        if (!tag.isNullOrEmpty() && activeTags.contains(tag)) {
            activeTags.remove(tag)
            needsSound = true
        }
        val notificationParams = pushMessage.params
        if (notificationParams != null && notificationParams.images != null) {
            val header = notificationParams.images
            if (!header?.bannerUrl.isNullOrEmpty() && pictureCache.get(header?.bannerUrl, ImagePriority.PRIMARY) == null) return null
            if (!header?.iconUrl.isNullOrEmpty() && pictureCache.get(header?.iconUrl, ImagePriority.PRIMARY) == null) return null
        }
        contextOf().packageManager
        val intent: Intent
        // Openable inbox messages open NotificationsActivity. Others use the launcher intent, or
        // an empty Intent when there is none.
        if (pushMessage.isInbox && pushMessage.isOpenable) {
            intent = Intent(contextOf(), NotificationsActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        } else {
            intent = launchIntent(contextOf()) ?: Intent()
        }
        intent.putExtra("extraNotificationClick", pushMessage)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        if ("LOGIN" == pushMessage.type) {
            intent.putExtra("open_login_if_needed", true)
        }
        // The notification id as request code keeps the click extras of different messages apart.
        val pendingClick = PendingIntent.getActivity(contextOf(), notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // Heads-up notifications use this empty-Intent PendingIntent for the click, so the buttons
        // added below carry the actions.
        val pendingStub = PendingIntent.getActivity(contextOf(), 0, Intent(), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val actions = ArrayList<NotificationAction>()
        if (isHeadsUp) {
            // Buttons are added only for heads-up notifications, and null entries are skipped.
            notificationParams?.buttons?.let {
                it.filterNotNull().forEach { b ->
                    actions.add(
                        NotificationAction(
                            R.drawable.ic_chevron_small_right, b.text, buttonIntent(pushMessage, b)
                        )
                    )
                }
            }
        }
        val title = if (notificationParams == null || notificationParams.title.isNullOrEmpty()) buildSummaryTitle(contextOf(), 1) else notificationParams.title ?: ""
        val text = (pushMessage.text ?: "").toString()
        // Both images may be null when the URLs are absent.
        val imageLarge = pictureCache.get(notificationParams?.images?.iconUrl, ImagePriority.PRIMARY)
        var imageBanner: Bitmap? = pictureCache.get(notificationParams?.images?.bannerUrl, ImagePriority.PRIMARY)
        if (imageBanner == null) {
            val header = notificationParams?.images
            // Without a cached banner, one is drawn from bannerTitle and bannerText, but only when
            // both are non-empty.
            imageBanner = if (!header?.bannerTitle.isNullOrEmpty() && !header?.bannerText.isNullOrEmpty()) {
                TextImageGenerator.create(contextOf(), header?.bannerTitle ?: "", header?.bannerText ?: "", DeviceUtils.dpToPx(contextOf(), 16), 500, 250)
            } else {
                null
            }
        }
        return NotificationHelper.createNotification(
            contextOf(),
            false,
            title,
            text,
            null,
            null,
            null,
            null,
            imageLarge,
            imageBanner,
            if (isHeadsUp) pendingStub else pendingClick,
            if (isHeadsUp && !MiUiHelper.isMiUi() && !MiUiHelper.isEmUi()) pendingStub else null,
            deleteIntent(listOf(pushMessage)),
            actions,
            "1",
            if (needsSound) Uri.parse("android.resource://" + contextOf().packageName + "/" + R.raw.message_new) else null,
            null,
            "alarm",
            false,
            if (!isHeadsUp) true else null,
            longArrayOf(0, 300, 300, 300, 300),
        )
    }

    /**
     * Null when the package has no launcher activity.
     */
    private fun launchIntent(context: Context): Intent? {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        intent?.action = ""
        return intent
    }

    /**
     * Collects the uuids of the given messages for NotificationBroadcastReceiver. Null entries,
     * messages with storageMode 2 and messages without a uuid are left out.
     */
    private fun deleteIntent(pushMessages: List<PushMessage?>): PendingIntent {
        val ids = ArrayList<String>()
        for (pushMessage in pushMessages) {
            if (pushMessage == null || pushMessage.storageMode == 2) continue
            val messageId = pushMessage.uuid
            if (messageId != null) {
                ids.add(messageId)
            }
        }
        val intent = Intent(contextOf(), NotificationBroadcastReceiver::class.java)
        intent.putStringArrayListExtra(NotificationBroadcastReceiver.uuidListKey, ids)
        intent.action = contextOf().packageName + ".NOTIFICATION_CANCELLED"
        // The request code is the hash of the uuid list, so different sets get separate
        // PendingIntents, while an equal set reuses and updates the same one.
        return PendingIntent.getBroadcast(contextOf(), ids.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * After the delay, this job closes the message as expired when expireAction is 1, stops the
     * sound service for sounding messages, and deletes the message by id or, failing that, by
     * messageId.
     */
    private fun getExpiredPushMessageJob(pushMessage: PushMessage, notificationParams: PushMessageParams, delayMillis: Long): Job {
        return scope.launch {
            delay(delayMillis)
            if (notificationParams.expireAction == 1) {
                pushMessagesInteractor.closeMessage(pushMessage, PushMessage.CREATOR.Status.expired(), null)
            }
            if (notificationParams.sound != 0) {
                PlaySoundService.stop(contextOf())
            }
            // A message without an id is never deleted by this job.
            val messageId = pushMessage.id ?: return@launch
            val deleted = newLocalDataSource.deletePushMessages(listOf(messageId))
            if (!deleted) {
                val rideId = pushMessage.messageId
                if (rideId != null) {
                    newLocalDataSource.deletePushMessagesByMessageIds(listOf(rideId))
                }
            }
        }
    }

    private fun buttonIntent(pushMessage: PushMessage, button: PushMessageButton): PendingIntent {
        val context = contextOf()
        // The button's hash is the request code, so each button keeps its own extras.
        val id = button.hashCode()
        // A started application opens LoaderActivity at once. Otherwise it is given a 500 ms
        // delay.
        val intent = LoaderActivity.createIntent(contextOf(), delayMillis = if (PriravikApplication.isStarted()) 0L else 500L)
        intent?.putExtra("extraPushMessage", pushMessage)
        intent?.putExtra("extraPushMessageButton", button)
        return PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }
}
