package app.update

import android.app.Activity
import android.content.Context
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability

/**
 * Flexible in-app updates through Google Play: checks for a newer version, downloads it in the
 * background on request and tells the callback of the last check when the download is ready.
 */
class InAppUpdateManager(context: Context) {
    private val manager: AppUpdateManager = AppUpdateManagerFactory.create(context.applicationContext)
    private var callback: UpdateCallback? = null
    private var updateInfo: AppUpdateInfo? = null

    private val installListener = InstallStateUpdatedListener { state: InstallState ->
        when (state.installStatus()) {
            InstallStatus.DOWNLOADED -> {
                unregister()
                callback?.onUpdateFinished()
            }
            InstallStatus.FAILED, InstallStatus.CANCELED -> {
                unregister()
                callback?.onUpdateCanceled(null)
            }
        }
    }
    private var listening = false

    /** A check that fails (no Play Store on the device) offers no update, so nothing is shown. */
    fun checkForUpdate(activity: Activity, callback: UpdateCallback) {
        this.callback = callback
        manager.appUpdateInfo
            .addOnSuccessListener(activity) { info ->
                updateInfo = info
                when {
                    info.installStatus() == InstallStatus.DOWNLOADED -> callback.onUpdateFinished()
                    info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                        info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE) -> callback.onUpdateAvailable()
                }
            }
    }

    /** Starts the flexible download of the update found by the last check; needs a connection. */
    fun startDownloading(activity: Activity, isOnline: Boolean) {
        val info = updateInfo ?: return
        if (!isOnline) return
        if (!listening) {
            manager.registerListener(installListener)
            listening = true
        }
        manager.startUpdateFlow(info, activity, AppUpdateOptions.defaultOptions(AppUpdateType.FLEXIBLE))
            .addOnFailureListener(activity) { error ->
                unregister()
                callback?.onUpdateCanceled(error)
            }
    }

    /** A download finished while the app was in the background is reported on return. */
    fun onResume() {
        val callback = callback ?: return
        manager.appUpdateInfo.addOnSuccessListener { info ->
            if (info.installStatus() == InstallStatus.DOWNLOADED) callback.onUpdateFinished()
        }
    }

    /** Installs a downloaded update; the app restarts. */
    fun completeUpdate() {
        manager.completeUpdate()
    }

    private fun unregister() {
        if (listening) {
            manager.unregisterListener(installListener)
            listening = false
        }
    }
}
