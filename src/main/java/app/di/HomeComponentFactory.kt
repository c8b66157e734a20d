/*
 * Turns ten caller-supplied dependencies into an AuthPresenter by handing each one unchanged to a
 * new AuthPresenterImpl. Nothing is stored or cached, so each call returns a separate presenter
 * that shares only the passed-in objects with earlier ones.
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
 * A Kotlin object with no fields, so the factory needs no instance and keeps no state between
 * calls.
 */
object HomeComponentFactory {
    /**
     * Every parameter is non-null, so Kotlin callers cannot pass null. The result is typed as the
     * AuthPresenter interface, which keeps AuthPresenterImpl out of callers' signatures.
     */
    fun createHomeComponent(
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
        // Named arguments keep each dependency on its own parameter.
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
