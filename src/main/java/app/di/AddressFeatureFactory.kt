/*
 * Supplies the Dagger binding for AuthPresenter by building an AuthPresenterImpl from ten injected
 * dependencies, all resolved from other modules. The provider has no scope annotation, so each
 * injection site gets a new presenter.
 */
package app.di

import android.content.Context
import app.auth.AuthPresenter
import app.auth.AuthPresenterImpl
import app.interactor.LocationTracker
import app.interactor.NavigateInteractor
import app.interactor.OrderController
import app.interactor.SessionRepository
import app.interactor.SettingsInteractor
import app.interactor.TripRepository
import app.interactor.AddressesInteractor
import debug.DebugManager
import app.neworder.NewOrderController
import dagger.Module
import dagger.Provides

@Module
object AddressFeatureFactory {
    /**
     * Arguments reach AuthPresenterImpl by position, and settingsInteractor is passed before
     * authInteractor, the reverse of this method's parameter order. Any change must follow the
     * constructor's own order.
     */
    @Provides
    fun createAddressFeature(context: Context,
                             authInteractor: SessionRepository,
                             settingsInteractor: SettingsInteractor,
                             suggestAddressInteractor: LocationTracker,
                             orderInteractor: OrderController,
                             tripsInteractor: TripRepository,
                             navigateInteractor: NavigateInteractor,
                             addressInteractor: AddressesInteractor,
                             debugManager: DebugManager,
                             newOrderController: NewOrderController
    ): AuthPresenter = AuthPresenterImpl(
        context,
        settingsInteractor,
        authInteractor,
        suggestAddressInteractor,
        orderInteractor,
        tripsInteractor,
        navigateInteractor,
        addressInteractor,
        debugManager,
        newOrderController
    )
}
