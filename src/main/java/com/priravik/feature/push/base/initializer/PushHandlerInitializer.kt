/*
 * An androidx.startup initializer with no prerequisite initializers that fetches the push channel
 * and push notification objects from the Hilt singleton graph at app start. create only forwards
 * to initialize, so the same setup can also be run by calling initialize directly.
 */
package com.priravik.feature.push.base.initializer

import android.content.Context
import androidx.startup.Initializer
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import pushhandler.PushChannelsInitializer
import pushhandler.PushNotificationsInitializer

class PushHandlerInitializer : Initializer<Unit> {

    override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()

    override fun create(context: Context) {
        initialize(context)
    }

    fun initialize(context: Context) {
        // Resolving the dependencies is enough to set them up
        with(EntryPointAccessors.fromApplication(context, PushHandlerDependencies::class.java)) {
            pushChannels()
            pushNotifications()
        }
    }

    /**
     * Startup initializers are built by the startup library, not by Hilt, so they reach the graph
     * through this entry point.
     */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface PushHandlerDependencies {
        fun pushChannels(): PushChannelsInitializer
        fun pushNotifications(): PushNotificationsInitializer
    }
}
