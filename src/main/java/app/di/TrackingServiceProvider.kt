/*
 * Dagger module that supplies a TrackingController by constructing TrackingServicePresenterImpl
 * from session, trip, auction and tariff sources, remote-config use cases, the location center and
 * remaining-trip use cases. Each injection creates a new presenter because the provider has no
 * scope. The RoutePointLocationUpdateListener dependency is taken in the parameter named
 * setRemainingTripInfoUseCase, beside the matching getter use case.
 */
package app.di

import dagger.Module

import app.interactor.AuctionInteractor
import app.interactor.SessionRepository
import app.interactor.TariffDataSource
import app.interactor.TripsInteractor
import app.location.LocationCenter
import app.remoteconfig.GetBooleanFromRemoteConfigUseCase
import app.remoteconfig.GetStringFromRemoteConfigUseCase
import app.trip.usecase.CanShowCancelOrderNotificationUseCase
import app.trip.usecase.GetRemainingTripInfoUseCase
import app.trip.usecase.RoutePointLocationUpdateListener
import com.priravik.priravik.feature.services.tracking.TrackingController
import com.priravik.priravik.feature.services.tracking.TrackingServicePresenterImpl
import dagger.Provides

@Module
object TrackingServiceProvider {

    @Provides
    fun createTrackingService(
        authInteractor: SessionRepository,
        tripsInteractor: TripsInteractor,
        auctionInteractor: AuctionInteractor,
        tariffsInteractor: TariffDataSource,
        getStringFromRemoteConfigUseCase: GetStringFromRemoteConfigUseCase,
        getBooleanFromRemoteConfigUseCase: GetBooleanFromRemoteConfigUseCase,
        locationCenter: LocationCenter,
        getRemainingTripInfoUseCase: GetRemainingTripInfoUseCase,
        setRemainingTripInfoUseCase: RoutePointLocationUpdateListener,
        canShowCancelOrderNotificationUseCase: CanShowCancelOrderNotificationUseCase
    ): TrackingController {
        // Arguments are passed by position in the constructor's order; adding or reordering a
        // dependency means changing the parameter list and this call together.
        return TrackingServicePresenterImpl(
            authInteractor,
            tripsInteractor,
            auctionInteractor,
            tariffsInteractor,
            getStringFromRemoteConfigUseCase,
            getBooleanFromRemoteConfigUseCase,
            locationCenter,
            getRemainingTripInfoUseCase,
            setRemainingTripInfoUseCase,
            canShowCancelOrderNotificationUseCase
        )
    }
}
