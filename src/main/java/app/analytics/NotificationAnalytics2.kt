/*
 * Contract for tracking a push notification being shown, a button on it being tapped, and its
 * details being viewed.
 */
package app.analytics

import app.model.DialogButton
import app.model.PushMessage

interface NotificationAnalytics2 {
    fun trackNotificationShown(msg: PushMessage)
    fun trackNotificationButton(msg: PushMessage, button: DialogButton?)
    fun trackNotificationDetails(msg: PushMessage)
}
