/*
 * Declares the startup analytics hooks; bindRemoteConfig receives the use cases that read remote
 * config keys and string values as arguments.
 */
package app.analytics

import android.content.Context
import app.remoteconfig.GetKeysFromRemoteConfigUseCase
import app.remoteconfig.GetStringFromRemoteConfigUseCase

interface StartupTracker {
    fun expandApp()

    fun bindRemoteConfig(
        context: Context,
        getStringFromRemoteConfigUseCase: GetStringFromRemoteConfigUseCase,
        getKeysFromRemoteConfigUseCase: GetKeysFromRemoteConfigUseCase
    )

    fun reportRemoteConfigLoaded()

    fun showRemoteConfigDialog(context: Context)

    fun retryRemoteConfig()
}
