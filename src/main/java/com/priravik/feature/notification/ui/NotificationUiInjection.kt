/*
 * Gives the three notification components access to the singleton Hilt graph. Each base class
 * calls injector with a context and then calls inject on itself.
 */
package com.priravik.feature.notification.ui

import android.content.Context
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent

/** Sets the @Inject fields of the notification action components from the application's graph. */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface NotificationUiInjector {
    fun inject(activity: NotificationActionActivity)
    fun inject(receiver: DeleteNotificationBroadcastReceiver)
    fun inject(service: DeleteNotificationService)
}

/**
 * Uses the application context, so any Context works, including a receiver's.
 */
internal fun injector(context: Context): NotificationUiInjector =
    EntryPointAccessors.fromApplication(context.applicationContext, NotificationUiInjector::class.java)
