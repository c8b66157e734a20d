/*
 * Makes TripViewModel instances for the ViewModelProvider machinery, which TripActivity reaches
 * through its viewModels delegate. Every dependency is injected as a Provider rather than as an
 * instance. So none of them is obtained when the factory is built, only when create runs, and then
 * each Provider's get is called once per view model. create accepts only a class that
 * TripViewModel can be assigned to. It passes the resolved dependencies to the constructor by
 * position, so the order of the list below must follow the constructor's parameter order.
 */
package com.priravik.priravik.feature.trip

import account.storage.PictureCache
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.analytics.MainScreenAnalytics
import app.interactor.AuctionInteractor
import app.interactor.CancelRepository
import app.interactor.FavoritesInteractor
import app.interactor.PaymentMethodRepository
import app.interactor.PhoneProvider
import app.interactor.ProfileApi
import app.interactor.SessionRepository
import app.interactor.TariffDataSource
import app.interactor.TicketsInteractor
import app.interactor.TripActionHandler
import app.interactor.TripContactsInteractor
import app.interactor.TripRepository
import app.interactor.TripsInteractor
import app.interactor.WebSocketInteractor
import app.location.LocationCenter
import app.remoteconfig.GetBooleanFromRemoteConfigUseCase
import app.remoteconfig.GetIntRemoteConfigUseCase
import app.repository.TagCounter
import app.trip.usecase.GetRemainingTripInfoUseCase
import cache.MemoryCache
import com.priravik.priravik.api.PriravikApi
import javax.inject.Inject
import javax.inject.Provider
import services.ServiceDialogHandler

/** Builds the trip screen's [TripViewModel] from the injected dependencies. */
class TripViewModelFactory @Inject constructor(
    private val serverApi: Provider<PriravikApi>,
    private val tripAnalytics: Provider<MainScreenAnalytics>,
    private val showDialogsRepository: Provider<TagCounter>,
    private val calculateInteractor: Provider<ProfileApi>,
    private val webSocketInteractor: Provider<WebSocketInteractor>,
    private val tripsInteractor: Provider<TripsInteractor>,
    private val tripActionHandler: Provider<TripActionHandler>,
    private val favoritesInteractor: Provider<FavoritesInteractor>,
    private val paymentsInteractor: Provider<PaymentMethodRepository>,
    private val authInteractor: Provider<SessionRepository>,
    private val ticketsInteractor: Provider<TicketsInteractor>,
    private val auctionInteractor: Provider<AuctionInteractor>,
    private val tripContactsInteractor: Provider<TripContactsInteractor>,
    private val phoneInteractor: Provider<PhoneProvider>,
    private val pictureCache: Provider<PictureCache>,
    private val tariffsInteractor: Provider<TariffDataSource>,
    private val getIntFromRemoteConfigUseCase: Provider<GetIntRemoteConfigUseCase>,
    private val getBooleanFromRemoteConfigUseCase: Provider<GetBooleanFromRemoteConfigUseCase>,
    private val locationCenter: Provider<LocationCenter>,
    private val memoryCache: Provider<MemoryCache>,
    private val getRemainingTripInfoUseCase: Provider<GetRemainingTripInfoUseCase>,
    private val tripRepository: Provider<TripRepository>,
    private val cancelRepository: Provider<CancelRepository>,
    private val serviceDialogHandler: Provider<ServiceDialogHandler>,
) : ViewModelProvider.Factory {

    // The unchecked cast to T is needed because the generic create signature cannot express that T
    // is TripViewModel.
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Passes when modelClass is TripViewModel itself or any of its supertypes, ViewModel
        // included. Asking this factory for another view model, for example the cancel-reasons
        // one, throws IllegalArgumentException with the class in the message.
        require(modelClass.isAssignableFrom(TripViewModel::class.java)) { "Unknown view model $modelClass" }
        // Arguments are positional. If two constructor parameters of the same type swapped places,
        // this call would still compile but wire the wrong object.
        return TripViewModel(
            serverApi.get(),
            tripAnalytics.get(),
            showDialogsRepository.get(),
            calculateInteractor.get(),
            webSocketInteractor.get(),
            tripsInteractor.get(),
            tripActionHandler.get(),
            favoritesInteractor.get(),
            paymentsInteractor.get(),
            authInteractor.get(),
            ticketsInteractor.get(),
            auctionInteractor.get(),
            tripContactsInteractor.get(),
            phoneInteractor.get(),
            pictureCache.get(),
            tariffsInteractor.get(),
            getIntFromRemoteConfigUseCase.get(),
            getBooleanFromRemoteConfigUseCase.get(),
            locationCenter.get(),
            memoryCache.get(),
            getRemainingTripInfoUseCase.get(),
            tripRepository.get(),
            cancelRepository.get(),
            serviceDialogHandler.get(),
        ) as T
    }
}
