package app.action

import android.app.PendingIntent

/** A button of a notification: its icon, label and what tapping it starts. */
data class NotificationAction(
    val icon: Int,
    val title: CharSequence?,
    val intent: PendingIntent?,
)
