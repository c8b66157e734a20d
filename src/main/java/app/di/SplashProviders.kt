/*
 * Dagger module that supplies the splash screen's SplashView by constructing SplashPresenterImpl
 * from injected repositories, caches, location sources, remote-config use cases, the wear manager
 * and the notification center. The provider has no scope, so each injection yields a new
 * presenter. The LocationSource parameter resolves to whatever that type is bound to in the
 * component, which AppProviders binds to FirstLocationReceiver, and WearManager likewise resolves
 * to the composite there.
 */
package app.di

import android.content.Context
import app.interactor.NavigateInteractor
import app.interactor.SessionRepository
import app.interactor.AnalyticsInteractor
import app.interactor.TripRepository
import app.location.LocationCenter
import app.location.LocationSource
import app.remoteconfig.GetIntRemoteConfigUseCase
import app.remoteconfig.GetStringFromRemoteConfigUseCase
import account.storage.PictureCache
import app.notification.NotificationCenter
import app.wear.WearManager
import com.priravik.priravik.feature.splash.SplashPresenterImpl
import com.priravik.priravik.feature.splash.SplashView
import dagger.Module
import dagger.Provides

@Module
object SplashProviders {

    @Provides
    fun createSplashPresenter(
        context: Context,
        authInteractor: SessionRepository,
        analyticsInteractor: AnalyticsInteractor,
        navigateInteractor: NavigateInteractor,
        tripsInteractor: TripRepository,
        pictureCache: PictureCache,
        locationCenter: LocationCenter,
        firstLocationReceiver: LocationSource,
        getStringFromRemoteConfigUseCase: GetStringFromRemoteConfigUseCase,
        getIntFromRemoteConfigUseCase: GetIntRemoteConfigUseCase,
        wearManager: WearManager,
        notificationCenter: NotificationCenter
    ): SplashView {
        // Arguments are passed by position, so their order must follow the constructor's; changing
        // a dependency means editing this parameter list and this call together.
        return SplashPresenterImpl(
            context,
            authInteractor,
            analyticsInteractor,
            navigateInteractor,
            tripsInteractor,
            pictureCache,
            locationCenter,
            firstLocationReceiver,
            getStringFromRemoteConfigUseCase,
            getIntFromRemoteConfigUseCase,
            wearManager,
            notificationCenter
        )
    }
}
