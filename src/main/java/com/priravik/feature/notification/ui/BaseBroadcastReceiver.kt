/*
 * Injects DeleteNotificationBroadcastReceiver at the start of onReceive, so subclasses must call
 * super before using injected fields. A null context skips injection.
 */
package com.priravik.feature.notification.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

abstract class BaseBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context != null && this is DeleteNotificationBroadcastReceiver) injector(context).inject(this)
    }
}
