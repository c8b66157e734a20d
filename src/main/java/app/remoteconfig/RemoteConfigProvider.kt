/*
 * Builds the shared remote config instance with its defaults and fetch settings, using a debug
 * flag to turn off fetch throttling.
 */
package app.remoteconfig

import app.config.RemoteConfigDefaults
import debug.DebugFlags
import debug.DebugManager
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import java.util.concurrent.TimeUnit

/**
 * Provider of remote config
 */
internal interface RemoteConfigProvider {

    /**
     * Remote config instance factory
     */
    companion object RemoteConfigFactory {

        fun createRemoteConfig(
            debugManager: DebugManager,
            defaults: RemoteConfigDefaults
        ): FirebaseRemoteConfig {
            // A null flag counts as off, as does false.
            val isDebugMode =
                debugManager.getFlag(DebugFlags.RemoteConfigDebugMode) == true

            val remoteConfig = FirebaseRemoteConfig.getInstance()

            // Null-valued defaults are dropped, and no defaults are set when none remain. Neither
            // async call is awaited, so the returned instance may not have them applied yet.
            val defaultValues = defaults.values.filter { it.value != null }
            defaultValues.takeIf { it.isNotEmpty() }
                ?.let { remoteConfig.setDefaultsAsync(it) }

            remoteConfig.setConfigSettingsAsync(
                FirebaseRemoteConfigSettings
                    .Builder()
                    .setMinimumFetchIntervalInSeconds(if (isDebugMode) 0 else TimeUnit.MINUTES.toSeconds(30))
                    .setFetchTimeoutInSeconds(TimeUnit.SECONDS.toSeconds(10))
                    .build()
            )

            return remoteConfig
        }
    }
}
