/*
 * A Firebase messaging service that turns incoming push data into stored messages and saves each
 * new push token. onCreate fills the four lateinit use-case fields from the Hilt singleton graph.
 * The platform calls onCreate before delivering messages or tokens, so the callbacks can read
 * those fields. Each callback launches its work on one IO scope with a SupervisorJob, so one
 * failed launch does not cancel the others. Its exception goes to ServiceErrorHandler.
 */
package com.priravik.feature.push.google

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import model.MessageSource
import model.PushTokenData
import usecase.CreatePushMessageUseCase
import usecase.PushTokenUseCase
import usecase.SavePushMessageUseCase
import usecase.SavePushTokenUseCase

class PushService : FirebaseMessagingService() {

    private val scope = CoroutineScope(
        SupervisorJob() +
            Dispatchers.IO +
            ServiceErrorHandler(this)
    )

    /**
     * Assigned in onCreate; reading any of these four fields before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var savePushTokenUseCase: SavePushTokenUseCase

    lateinit var getPushTokenSourceUseCase: PushTokenUseCase

    lateinit var createPushMessageUseCase: CreatePushMessageUseCase

    lateinit var savePushMessageUseCase: SavePushMessageUseCase

    /**
     * The service is created by the platform, not by Hilt, so its use cases are looked up through
     * this entry point.
     */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface PushServiceDependencies {
        fun savePushTokenUseCase(): SavePushTokenUseCase
        fun pushTokenUseCase(): PushTokenUseCase
        fun createPushMessageUseCase(): CreatePushMessageUseCase
        fun savePushMessageUseCase(): SavePushMessageUseCase
    }

    override fun onCreate() {
        super.onCreate()
        val deps = EntryPointAccessors.fromApplication(applicationContext, PushServiceDependencies::class.java)
        savePushTokenUseCase = deps.savePushTokenUseCase()
        getPushTokenSourceUseCase = deps.pushTokenUseCase()
        createPushMessageUseCase = deps.createPushMessageUseCase()
        savePushMessageUseCase = deps.savePushMessageUseCase()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        scope.launch {
            // The message is built from the raw data map with source Push and then saved, both off
            // the main thread inside the same launch.
            savePushMessageUseCase.invoke(
                pushMessage = createPushMessageUseCase.invoke(
                    data = message.data,
                    source = MessageSource.Push
                )
            )
        }
    }

    /**
     * The saved data pairs the new token with the value from getPushTokenSourceUseCase as
     * userToken and always marks notifications as enabled.
     */
    override fun onNewToken(token: String) {
        scope.launch {
            savePushTokenUseCase.invoke(
                PushTokenData(
                    pushToken = token,
                    userToken = getPushTokenSourceUseCase.invoke(),
                    pushNotificationsEnabled = true
                )
            )
        }
    }
}
