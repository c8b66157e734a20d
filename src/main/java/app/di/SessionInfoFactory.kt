/*
 * Lets classes that get no injection pull app-wide objects from the application's Hilt component
 * through an entry point.
 */
package app.di

import account.storage.PictureCache
import android.content.Context
import app.interactor.SessionRepository
import app.remoteconfig.GetStringFromRemoteConfigUseCase
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent

/** App-wide objects for plain classes (adapters) that get no injection of their own. */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface SessionInfo {
    /**
     * Dagger returns whichever SessionRepository binding the component holds.
     */
    fun sessionRepository(): SessionRepository

    fun pictureCache(): PictureCache

    fun getStringFromRemoteConfig(): GetStringFromRemoteConfigUseCase

    fun brariTixAnalytics(): app.analytics.BrariTixAnalytics
}

object SessionInfoFactory {
    /**
     * Goes through the application context, so any Context, even a short-lived one, reaches the
     * same application-wide component.
     */
    fun get(context: Context): SessionInfo =
        EntryPointAccessors.fromApplication(context.applicationContext, SessionInfo::class.java)
}
