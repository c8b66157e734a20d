/*
 * Declares permission events: opening the request, the launching intent, the grant result per
 * screen, and a settings event.
 */
package app.analytics

import android.app.Activity
import android.content.Context
import android.content.Intent

interface PermissionAnalytics {
    fun trackPermissionOpen()
    fun trackIntent(intent: Intent?)
    fun trackPermissionResult(activity: Activity, permission: String, granted: Boolean, screen: String)
    fun trackPermissionSettings(context: Context?)
}
