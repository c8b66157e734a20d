/*
 * Declares connectivity and permission analytics callbacks: network restored, the no-network
 * dialog shown, tapped, closed or retried, the operator prompt shown, chat arrival and permission
 * results, mostly tagged with a screen name.
 */
package app.analytics

import android.content.Context

interface ConnectivityAnalytics {
    fun onNetRestored(screen: String)
    fun onPermissionResult(permissions: Array<String>, grantResults: IntArray, screen: String)
    fun onChatCome()
    fun onNoNetClose(screen: String)
    fun onRetryNet(screen: String, type: String)
    fun onNoNetContextShown(context: Context)
    fun onNoNetTap(screen: String)
    fun onNoNetShown(screen: String, type: String)
    fun onOperatorShown(screen: String, type: String)
    fun onOperatorContextShown(context: Context)
}
