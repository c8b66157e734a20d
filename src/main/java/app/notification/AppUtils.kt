package app.notification

import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Parcelable
import android.os.SystemClock
import com.priravik.priravik.feature.receivers.ScheduledNotificationReceiver
import common.UiHelpers
import java.util.Locale

object AppUtils {

    private fun scheduledIntent(context: Context, id: Int, message: Parcelable?, flags: Int): PendingIntent? {
        val intent = Intent(context, ScheduledNotificationReceiver::class.java)
        message?.let { intent.putExtra("extraPushMessage", it) }
        return PendingIntent.getBroadcast(context, id, intent, flags or PendingIntent.FLAG_IMMUTABLE)
    }

    /** Shows [message] through ScheduledNotificationReceiver after [delayMillis]; [id] replaces an earlier one. */
    @JvmStatic
    fun scheduleNotification(context: Context, id: Int, message: Parcelable?, delayMillis: Long) {
        val alarms = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val pending = scheduledIntent(context, id, message, PendingIntent.FLAG_UPDATE_CURRENT) ?: return
        alarms.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMillis.coerceAtLeast(0), pending)
    }

    @JvmStatic
    fun cancelScheduledNotification(context: Context, id: Int) {
        val alarms = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val pending = scheduledIntent(context, id, null, PendingIntent.FLAG_NO_CREATE) ?: return
        alarms.cancel(pending)
        pending.cancel()
    }

    @JvmStatic
    fun isAppInForeground(context: Context?): Boolean = UiUtils.isAppInForeground(context)

    @JvmStatic
    fun isScreenLocked(context: Context?): Boolean =
        (context?.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager)?.isKeyguardLocked == true

    /** [context] with its resources in [locale] (unchanged when there is none). */
    @JvmStatic
    fun localizedContext(context: Context, locale: Locale?): Context = UiHelpers.applyLocaleContext(context, locale)
}
