/*
 * Binds MainScreenView to a new MainPresenterImpl built from nineteen injected collaborators, each
 * supplied by Dagger from other modules. The module is a stateless object with no scope
 * annotation, so every request for MainScreenView builds a separate presenter. Nothing here wires
 * the presenter to its dependencies beyond passing them through.
 */
package app.di

import dagger.Module
import dagger.Provides

import android.content.Context
import app.interactor.CityInteractor
import app.interactor.LocationSink
import app.interactor.LocationTracker
import app.interactor.LogoutInteractor
import app.interactor.NavigateInteractor
import app.interactor.NotificationsInteractor
import app.interactor.OrderController
import app.interactor.PaymentMethodRepository
import app.interactor.PushMessagesInteractor
import app.interactor.SessionRepository
import app.interactor.TariffDataSource
import app.interactor.TripRepository
import app.interactor.TripsUpdateService
import app.repository.OrderDeeplinkRepository
import app.update.InAppUpdateManager
import app.neworder.NewOrderController
import app.remoteconfig.GetIntRemoteConfigUseCase
import com.priravik.priravik.api.ActionHandlerManager
import com.priravik.priravik.feature.main.MainPresenterImpl
import com.priravik.priravik.feature.main.MainScreenView

@Module
object MainFeatureFactory {
    /**
     * The constructor call is positional, and the nineteen arguments are forwarded in exactly the
     * order they are declared. Adding, removing or reordering a dependency needs the same change
     * in MainPresenterImpl's constructor and in both lists. Because the declared return type is
     * the MainScreenView interface, code that injects MainPresenterImpl by its concrete type is
     * not served by this binding.
     */
    @Provides
    fun createMainFeature(
        context: Context,
        orderDeeplinkRepository: OrderDeeplinkRepository,
        authInteractor: SessionRepository,
        suggestAddressInteractor: LocationTracker,
        orderInteractor: OrderController,
        cityInteractor: CityInteractor,
        tripsInteractor: TripRepository,
        navigateInteractor: NavigateInteractor,
        paymentsInteractor: PaymentMethodRepository,
        tariffsInteractor: TariffDataSource,
        appsUpdatesManager: InAppUpdateManager,
        pushMessagesInteractor: PushMessagesInteractor,
        menuInteractor: TripsUpdateService,
        notificationsInteractor: NotificationsInteractor,
        changeCityInteractor: LocationSink,
        logoutInteractor: LogoutInteractor,
        newOrderController: NewOrderController,
        getIntFromRemoteConfigUseCase: GetIntRemoteConfigUseCase,
        actionHandlerManager: ActionHandlerManager
    ) : MainScreenView = MainPresenterImpl(
        context,
        orderDeeplinkRepository,
        authInteractor,
        suggestAddressInteractor,
        orderInteractor,
        cityInteractor,
        tripsInteractor,
        navigateInteractor,
        paymentsInteractor,
        tariffsInteractor,
        appsUpdatesManager,
        pushMessagesInteractor,
        menuInteractor,
        notificationsInteractor,
        changeCityInteractor,
        logoutInteractor,
        newOrderController,
        getIntFromRemoteConfigUseCase,
        actionHandlerManager
    )
}
