/*
 * Builds an AuthPresenter from ten caller-supplied dependencies. It creates a fresh
 * AuthPresenterImpl on every call, with the same parameter list and argument mapping as
 * HomeComponentFactory.
 */
package app.di

import app.interactor.AddressesInteractor
import android.content.Context
import debug.DebugManager
import app.interactor.LocationTracker
import app.interactor.NavigateInteractor
import app.interactor.OrderController
import app.interactor.SessionRepository
import app.interactor.SettingsInteractor
import app.interactor.TripRepository
import app.neworder.NewOrderController
import app.auth.AuthPresenter
import app.auth.AuthPresenterImpl

/**
 * Holds no fields, so separate calls share nothing beyond the arguments they are given.
 */
object MainComponentFactory {
    /**
     * The caller owns every dependency, and none is checked or wrapped here. A change to
     * AuthPresenterImpl's constructor must be made in this factory and in HomeComponentFactory
     * alike.
     */
    fun createMainComponent(
        context: Context,
        authInteractor: SessionRepository,
        settingsInteractor: SettingsInteractor,
        suggestAddressInteractor: LocationTracker,
        orderInteractor: OrderController,
        tripsInteractor: TripRepository,
        navigateInteractor: NavigateInteractor,
        addressInteractor: AddressesInteractor,
        debugManager: DebugManager,
        newOrderController: NewOrderController,
    ): AuthPresenter {
        // Arguments are matched by name, so reordering them is harmless.
        return AuthPresenterImpl(
            context = context,
            settingsInteractor = settingsInteractor,
            authInteractor = authInteractor,
            suggestAddressInteractor = suggestAddressInteractor,
            orderInteractor = orderInteractor,
            tripsInteractor = tripsInteractor,
            navigateInteractor = navigateInteractor,
            addressInteractor = addressInteractor,
            debugManager = debugManager,
            newOrderController = newOrderController
        )
    }
}
