/*
 * A startup initializer that takes the first value of the push token flow and saves the token if
 * it is usable. The work runs in a new coroutine on the main dispatcher, so create returns without
 * waiting for the token. The scope has a SupervisorJob and a TokenErrorHandler, so an exception
 * here goes to ErrorHandler.
 */
package com.priravik.feature.push.base.initializer

import android.content.Context
import androidx.startup.Initializer
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import result.TokenResult
import usecase.PushTokenFlowUseCase
import usecase.SavePushTokenUseCase

class PushTokenInitializer : Initializer<Unit> {

    override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()

    override fun create(context: Context) {
        initialize(context)
    }

    fun initialize(context: Context) {
        CoroutineScope(
            SupervisorJob() +
                Dispatchers.Main +
                TokenErrorHandler(this)
        ).launch {
            val dependencies = EntryPointAccessors.fromApplication(context, PushTokenDependencies::class.java)
            // first() suspends until the flow emits once and then stops collecting, so later
            // tokens from this flow are not handled here.
            val result = dependencies.pushTokenFlow().invoke().first()
            if (result is TokenResult.Success) {
                val tokenData = result.data
                // A Success with null data or a blank token such as " " is dropped without saving.
                if (tokenData != null && tokenData.pushToken.isNotBlank()) {
                    dependencies.savePushToken().invoke(tokenData)
                }
            }
        }
    }

    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface PushTokenDependencies {
        fun pushTokenFlow(): PushTokenFlowUseCase
        fun savePushToken(): SavePushTokenUseCase
    }
}
