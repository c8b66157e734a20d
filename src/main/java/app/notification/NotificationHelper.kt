/*
 * Builds, posts and queries system notifications and registers the app's notification channels.
 * createNotification picks one of two builders: a custom-layout path that fills collapsed,
 * expanded and heads-up RemoteViews through fillRemoteViews (title, content, a drawn licence-plate
 * image and an optional progress block), or a standard path using BigPicture or BigText style.
 * Both builders apply category, ongoing, auto-cancel, vibration, full-screen, delete and sound
 * options by the same rules, and both return null instead of throwing. On Android 8 and later a
 * channel must exist before a notification can be posted to it, so createChannels should run
 * before postNotification posts a notification built for one of those channel ids.
 * isNotificationShown checks active notifications by id.
 */
package app.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.media.AudioAttributes
import android.net.Uri
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import app.action.NotificationAction
import config.AppConfig
import app.ext.applyStyle
import app.ext.styledContent
import app.ext.styledTitle
import app.order.LicensePlate
import app.utils.ColorUtils
import com.priravik.base.R
import com.priravik.priravik.feature.auth.AuthView
import com.priravik.priravik.PriravikApplication
import com.priravik.tools.StringExtension

/**
 * Stateless singleton: every member takes the Context it needs, and each public entry point
 * swallows errors instead of propagating them.
 */
object NotificationHelper {

    /**
     * Channel "2": high importance with lights and vibration but no sound. It shares its name
     * resource with channel "1", so users see the same label for both.
     */
    private fun createMessagesChannel(context: Context?) {
        // With a null context the manager lookup yields null and no channel is created; any
        // exception is swallowed.
        try {
            val messageChannel = NotificationChannel("2", context?.getString(R.string.messages), NotificationManager.IMPORTANCE_HIGH)
            messageChannel.setSound(null, null)
            messageChannel.enableLights(true)
            messageChannel.enableVibration(true)
            messageChannel.lightColor = Color.GREEN
            messageChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            // Re-creating an existing id only updates its name and description; the system keeps
            // the existing sound, importance, lights and vibration, so changing those here needs a
            // new channel id.
            getNotificationManager(context)?.createNotificationChannel(messageChannel)
        } catch (ignore: Throwable) {
        }

    }

    /**
     * Channel "10": default importance, named after the app, with sound, lights and vibration all
     * off.
     */
    private fun createAppChannel(context: Context?) {
        try {
            val appChannel = NotificationChannel("10", context?.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT)
            appChannel.setSound(null, null)
            appChannel.enableLights(false)
            appChannel.enableVibration(false)
            appChannel.lightColor = Color.GREEN
            appChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            getNotificationManager(context)?.createNotificationChannel(appChannel)
        } catch (ignore: Throwable) {
        }
    }

    /**
     * Channel "1": same name as channel "2", but it plays the bundled message_new raw resource,
     * with lights and vibration.
     */
    private fun createNewMessageChannel(context: Context?) {
        try {
            val newMessageChannel = NotificationChannel("1", context?.getString(R.string.messages), NotificationManager.IMPORTANCE_HIGH)
            newMessageChannel.setSound(
                    Uri.parse("android.resource://${context?.packageName}/${R.raw.message_new}"),
                    AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build()
            )
            newMessageChannel.enableLights(true)
            newMessageChannel.enableVibration(true)
            newMessageChannel.lightColor = Color.GREEN
            newMessageChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            getNotificationManager(context)?.createNotificationChannel(newMessageChannel)
        } catch (ignore: Throwable) {
        }
    }

    /**
     * Channel "3" for calls: high importance, silent, no lights, no vibration and no launcher
     * badge.
     */
    private fun createCallChannel(context: Context?) {
        try {
            val callChannel = NotificationChannel("3", context?.getString(R.string.Call), NotificationManager.IMPORTANCE_HIGH)
            callChannel.setSound(null, null)
            callChannel.setShowBadge(false)
            callChannel.enableLights(false)
            callChannel.enableVibration(false)
            callChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            getNotificationManager(context)?.createNotificationChannel(callChannel)
        } catch (ignore: Throwable) {
        }
    }

    /**
     * Returns null when the context is null, the service is not a NotificationManager, or the
     * lookup throws. Callers use ?. so a null result skips the action.
     */
    private fun getNotificationManager(context: Context?): NotificationManager? {
        return try {
            context
                ?.getSystemService(Context.NOTIFICATION_SERVICE)
                ?.let { it as? NotificationManager }
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Fills one custom layout and returns the same RemoteViews it was given. Each block is shown
     * or hidden on its own. Title and content are set from HTML and hidden when empty. The
     * car_number image shows only when both the plate and its base bitmap are present and drawing
     * succeeds. The progress block shows only when currentProgress is non-null.
     */
    private fun fillRemoteViews(
        context: Context,
        remoteViews: RemoteViews,
        title: String,
        content: String,
        carNumber: String?,
        carLicensePlate: LicensePlate?,
        carLicensePlateBitmap: Bitmap?,
        currentProgress: Float?
    ): RemoteViews {
        // The bar's maximum, so currentProgress is read on a 0..100 scale.
        val maxProgress = 100
        if (title.isNotEmpty()) {
            remoteViews.setTextViewText(R.id.title, StringExtension.fromHtml(title))
            remoteViews.setViewVisibility(R.id.title, View.VISIBLE)
        } else {
            remoteViews.setViewVisibility(R.id.title, View.GONE)
        }

        if (content.isNotEmpty()) {
            remoteViews.setTextViewText(R.id.content, StringExtension.fromHtml(content))
            remoteViews.setViewVisibility(R.id.content, View.VISIBLE)
        } else {
            remoteViews.setViewVisibility(R.id.content, View.GONE)
        }

        // Для CarPlate создаем Bitmap
        carLicensePlate?.let { plate ->
            try {
                // also returns the bitmap itself, so this elvis runs only when the bitmap is null.
                // Every branch inside the outer let yields a non-null value, so the outer elvis
                // runs only for a null plate.
                carLicensePlateBitmap?.also {
                    // Draws the plate onto the supplied base bitmap. If this throws, the catch
                    // hides the view.
                    val bitmap = ColorUtils.drawLicensePlate(context, carLicensePlateBitmap, 0, plate)
                    remoteViews.setImageViewBitmap(R.id.car_number, bitmap)
                    // carNumber becomes the accessibility description of the plate image and may
                    // be null.
                    remoteViews.setContentDescription(R.id.car_number, carNumber)
                    remoteViews.setViewVisibility(R.id.car_number, View.VISIBLE)
                } ?: remoteViews.setViewVisibility(R.id.car_number, View.GONE)
            } catch (ignore: Throwable) {
                remoteViews.setViewVisibility(R.id.car_number, View.GONE)
            }
        } ?: remoteViews.setViewVisibility(R.id.car_number, View.GONE)

        // Если currentProgress не равен null, то показываем блок с полосой загрузки
        currentProgress?.also { it ->
            val progress = Math.ceil(it.toDouble()).toInt()
            remoteViews.setViewVisibility(R.id.rlProgressRootLayout, View.VISIBLE)
            // progress is currentProgress rounded up, so 0.2 shows as 1 and 42.1 as 43. The bar is
            // determinate.
            remoteViews.setProgressBar(R.id.pbProgress, maxProgress, progress, false)

            // 100 % в progress это 1000 для вывода авто
            val coefficient = if (progress != 0) 1000 / progress * 100f else 1000f
            // Caps the weight sum at 1000f. For progress from 1 to 100 the quotient is at least
            // 10, so the product is at least 1000f and the result is 1000f.
            val coefficientFactor = coefficient.coerceAtMost(1000f)
            // setWeightSum is called through RemoteViews on the llCar layout and sets the total
            // weight its weighted children share.
            remoteViews.setFloat(R.id.llCar, "setWeightSum", coefficientFactor)
        } ?: remoteViews.setViewVisibility(R.id.rlProgressRootLayout, View.GONE)

        return remoteViews
    }

    /**
     * Builds a notification from three custom layouts wrapped in DecoratedCustomViewStyle, so the
     * system still draws its header and action row around them. Returns null when the context is
     * null or any step throws.
     */
    private fun buildCustomNotification(
            context: Context?,
            title: String,
            content: String,
            carNumber: String?,
            carLicensePlate: LicensePlate?,
            carLicensePlateBitmap: Bitmap?,
            currentProgress: Float?,
            icon: Bitmap?,
            bigPicture: Bitmap?,
            contentIntent: PendingIntent?,
            fullScreenIntent: PendingIntent?,
            deleteIntent: PendingIntent?,
            actions: List<NotificationAction>,
            channelId: String,
            soundUri: Uri?,
            notificationCategory: String?,
            ongoing: Boolean?,
            autoCancel: Boolean?,
            vibratePattern: LongArray?
    ): Notification? {
        return try {
            context?.let { context ->
                val builder = NotificationCompat.Builder(context, channelId)

                builder.setSmallIcon(R.drawable.ic_notification)
                builder.applyStyle(context)

                builder.setContentIntent(contentIntent)
                builder.setShowWhen(true)
                // The ticker uses the raw strings, joined by a space and without HTML conversion.
                builder.setTicker(title.toString() + " " + content)
                // Category, ongoing and auto-cancel are applied only when given; null keeps the
                // builder defaults.
                if (!notificationCategory.isNullOrEmpty())
                    builder.setCategory(notificationCategory)
                if (ongoing != null)
                    builder.setOngoing(ongoing)
                if (autoCancel != null)
                    builder.setAutoCancel(autoCancel)

                var adjustedVibrate: LongArray? = null
                // A vibrate pattern is set only when one is supplied and AuthView.isSilent returns
                // false for this context. Otherwise none is set on the builder.
                if (vibratePattern != null && !AuthView.isSilent(context))
                    adjustedVibrate = vibratePattern
                if (adjustedVibrate != null)
                    builder.setVibrate(adjustedVibrate)

                if (fullScreenIntent != null)
                    // true asks for the full-screen intent to be treated as high priority.
                    builder.setFullScreenIntent(fullScreenIntent, true)

                if (deleteIntent != null)
                    builder.setDeleteIntent(deleteIntent)

                if (soundUri != null)
                    builder.setSound(soundUri)

                // Public visibility and maximum priority are always set. Priority applies on
                // devices without channels; on newer ones the channel's importance governs
                // instead.
                builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                builder.priority = NotificationCompat.PRIORITY_MAX

                // RTL selects the mirrored variant of each of the three layouts.
                val isRtl = LanguageHandler.instance.isRightToLeft()

                // The collapsed and heads-up views pass null progress, so only the expanded view
                // can show the progress block.
                val remoteViewsCollapsed = fillRemoteViews(
                    context,
                    RemoteViews(context.packageName, if(isRtl) R.layout.noti_default_collapsed_rtl else R.layout.noti_default_collapsed),
                    title.styledTitle(),
                    content.styledContent(),
                    carNumber,
                    carLicensePlate,
                    carLicensePlateBitmap,
                    null
                )

                val remoteViewsExpanded = fillRemoteViews(
                    context,
                    RemoteViews(context.packageName, if(isRtl) R.layout.noti_default_expanded_rtl else R.layout.noti_default_expanded),
                    title.styledTitle(),
                    content.styledContent(),
                    carNumber,
                    carLicensePlate,
                    carLicensePlateBitmap,
                    currentProgress
                )

                val remoteHeadsUpViewsExpanded = fillRemoteViews(
                    context,
                    RemoteViews(
                        context.packageName,
                        if(isRtl) R.layout.noti_default_headsup_rtl else R.layout.noti_default_headsup
                    ),
                    title.styledTitle(),
                    content.styledContent(),
                    carNumber,
                    carLicensePlate,
                    carLicensePlateBitmap,
                    null
                )


                builder.setStyle(NotificationCompat.DecoratedCustomViewStyle())

                if (actions.isNotEmpty()) {
                    // Each action adds one button, in list order.
                    actions.forEach {
                        builder.addAction(it.icon, it.title, it.intent)
                    }
                }

                builder.setCustomContentView(remoteViewsCollapsed)
                builder.setCustomBigContentView(remoteViewsExpanded)
                builder.setCustomHeadsUpContentView(remoteHeadsUpViewsExpanded)

                // Sets the wear_noti_tag_ignore string as the bridge tag, used to filter
                // notifications bridged to wearables.
                builder.extend(
                    NotificationCompat.WearableExtender()
                            .setBridgeTag(context.getString(R.string.wear_noti_tag_ignore))
                )
                builder.build()
            }
        } catch (ignore: Throwable) {
            null
        }
    }

    /**
     * Builds a standard notification with title and content converted from HTML. It uses
     * BigPicture style when bigPicture is given and BigText of the content otherwise. Returns null
     * when the context is null or anything throws.
     */
    private fun buildDefaultNotification(
            context: Context?,
            title: String,
            content: String,
            icon: Bitmap?,
            bigPicture: Bitmap?,
            contentIntent: PendingIntent?,
            fullScreenIntent: PendingIntent?,
            deleteIntent: PendingIntent?,
            actions: List<NotificationAction>,
            channelId: String,
            soundUri: Uri?,
            indeterminateProgress: Boolean?,
            notificationCategory: String?,
            ongoing: Boolean?,
            autoCancel: Boolean?,
            vibratePattern: LongArray?
    ): Notification? {
        return try {
            context?.let { context ->
                val builder = NotificationCompat.Builder(context, channelId)
                var customLargeIcon = icon

                builder.setContentTitle(StringExtension.fromHtml(title))
                builder.setContentText(StringExtension.fromHtml(content))
                // Unlike the custom path, the ticker here uses the HTML-converted text.
                builder.setTicker(StringExtension.fromHtml(title).toString() + " " + StringExtension.fromHtml(content))

                if (bigPicture != null) {
                    builder.setStyle(
                            NotificationCompat.BigPictureStyle()
                            .bigPicture(bigPicture)
                            .setBigContentTitle(StringExtension.fromHtml(title))
                            .setSummaryText(StringExtension.fromHtml(content)))
                } else {
                    builder.setStyle(NotificationCompat.BigTextStyle().bigText(StringExtension.fromHtml(content)))
                }

                // Without a supplied icon, falls back to the launcher icon of
                // AppConfig.instance.packageName. If the lookup fails or the drawable is not a
                // BitmapDrawable, the throw is caught and no large icon is set.
                if (customLargeIcon == null) {
                    customLargeIcon = try {
                        val pm = context.packageManager
                        (pm.getApplicationIcon(AppConfig.instance.packageName) as BitmapDrawable).bitmap
                    } catch (ignore: Throwable) {
                        null
                    }
                }

                if (customLargeIcon != null)
                    builder.setLargeIcon(customLargeIcon)

                builder.setSmallIcon(R.drawable.ic_notification)

                builder.setContentIntent(contentIntent)

                // Only true shows an indeterminate bar; max and progress are ignored then. False
                // and null add no bar.
                if (indeterminateProgress == true) {
                    builder.setProgress(0, 0, true)
                }

                if (!notificationCategory.isNullOrEmpty())
                    builder.setCategory(notificationCategory)
                if (ongoing != null)
                    builder.setOngoing(ongoing)
                if (autoCancel != null)
                    builder.setAutoCancel(autoCancel)

                // Same vibration rule as the custom builder: skipped when AuthView.isSilent is
                // true.
                var adjustedVibrate: LongArray? = null
                if (vibratePattern != null && !AuthView.isSilent(context))
                    adjustedVibrate = vibratePattern
                if (adjustedVibrate != null)
                    builder.setVibrate(adjustedVibrate)

                if (fullScreenIntent != null)
                    builder.setFullScreenIntent(fullScreenIntent, true)

                if (deleteIntent != null)
                    builder.setDeleteIntent(deleteIntent)

                if (soundUri != null)
                    builder.setSound(soundUri)

                builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

                builder.priority = NotificationCompat.PRIORITY_MAX

                if (actions.isNotEmpty()) {
                    actions.forEach {
                        builder.addAction(it.icon, it.title, it.intent)
                    }
                }

                builder.extend(
                        NotificationCompat.WearableExtender()
                                .setBridgeTag(context.getString(R.string.wear_noti_tag_ignore))
                )

                // The accent color is resolved through the application instance, not the passed
                // context.
                builder.color = ContextCompat.getColor(PriravikApplication.instance, R.color.Accent);

                builder.build()
            }
        } catch (ignore: Throwable) {
            null
        }
    }

    /**
     * The single public entry for building; customNotification chooses the path. The custom path
     * reads the car, plate and progress parameters and ignores indeterminateProgress. The default
     * path does the reverse. Either way the result is null on failure and still has to be posted,
     * for example through postNotification.
     */
    fun createNotification(
            context: Context?,
            customNotification: Boolean,
            title: String,
            content: String,
            carNumber: String?,
            carLicensePlate: LicensePlate?,
            carLicensePlateBitmap: Bitmap?,
            currentProgress: Float?,
            icon: Bitmap?,
            bigPicture: Bitmap?,
            contentIntent: PendingIntent?,
            fullScreenIntent: PendingIntent?,
            deleteIntent: PendingIntent?,
            actions: List<NotificationAction>,
            channelId: String,
            soundUri: Uri?,
            indeterminateProgress: Boolean?,
            notificationCategory: String?,
            ongoing: Boolean?,
            autoCancel: Boolean?,
            vibratePattern: LongArray?
    ): Notification? {

        return if (customNotification) {
            buildCustomNotification(
                context,
                title,
                content,
                carNumber,
                carLicensePlate,
                carLicensePlateBitmap,
                currentProgress,
                icon,
                bigPicture,
                contentIntent,
                fullScreenIntent,
                deleteIntent,
                actions,
                channelId,
                soundUri,
                notificationCategory,
                ongoing,
                autoCancel,
                vibratePattern
            )
        } else {
            buildDefaultNotification(
                context,
                title,
                content,
                icon,
                bigPicture,
                contentIntent,
                fullScreenIntent,
                deleteIntent,
                actions,
                channelId,
                soundUri,
                indeterminateProgress,
                notificationCategory,
                ongoing,
                autoCancel,
                vibratePattern
            )
        }
    }

    /**
     * Creates all four channels, "10", "1", "2" and "3", in that order. Each call catches its own
     * errors, so one failure does not stop the rest. Repeated calls keep existing channels.
     */
    fun createChannels(context: Context?) {
        createAppChannel(context)
        createNewMessageChannel(context)
        createMessagesChannel(context)
        createCallChannel(context)
    }

    /**
     * Looks for an active notification of this app with the given id. Tags are ignored, so any tag
     * matches. A null context, a missing manager or any error gives false.
     */
    fun isNotificationShown(context: Context?, notificationId: Int): Boolean {
        return try {
            getNotificationManager(context)
                ?.activeNotifications
                ?.firstOrNull { it.id == notificationId }
                ?.let { true }
                ?: false
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Posts under id, replacing any shown notification with the same id. Does nothing for a null
     * notification, and errors are swallowed.
     */
    fun postNotification(context: Context?, id: Int, notification: Notification?) {
        try {
            notification?.also { getNotificationManager(context)?.notify(id, it) }
        } catch (ignore: Throwable) {
        }
    }
}
