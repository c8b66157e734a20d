/*
 * Declares the startup remote-config callbacks: clearing state, binding a context with string and
 * key lookup use cases, reporting the load, showing a dialog and retrying.
 */
package app.analytics

import android.content.Context
import app.remoteconfig.GetKeysFromRemoteConfigUseCase
import app.remoteconfig.GetStringFromRemoteConfigUseCase

interface StartupTracker {
    fun clearRemoteState()

    fun bindRemoteConfig(
        context: Context,
        getStringFromRemoteConfigUseCase: GetStringFromRemoteConfigUseCase,
        getKeysFromRemoteConfigUseCase: GetKeysFromRemoteConfigUseCase
    )

    fun reportRemoteConfigLoaded()

    fun showRemoteConfigDialog(context: Context)

    fun retryRemoteConfig()
}
