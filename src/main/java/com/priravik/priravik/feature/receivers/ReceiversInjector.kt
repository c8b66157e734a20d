package com.priravik.priravik.feature.receivers

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@EntryPoint
@InstallIn(SingletonComponent::class)
interface ReceiversInjector {
    fun inject(receiver: NotificationBroadcastReceiver)
    fun inject(receiver: ScheduledNotificationReceiver)
}
