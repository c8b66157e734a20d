package app.di

import address.AddressInteractor
import android.content.Context
import debug.DebugManager
import app.interactor.LocationTracker
import app.interactor.NavigateInteractor
import app.interactor.OrderController
import app.interactor.SessionRepository
import app.interactor.SettingsInteractor
import interactor.TripsInteractor
import neworder.NewOrderController
import app.auth.AuthPresenter
import app.auth.AuthPresenterImpl

object HomeComponentFactory {
    /**
     * Builds a new presenter on every call; nothing is cached, so a shared presenter must be kept
     * by the caller.
     */
    fun createHomeComponent(
        context: Context,
        authInteractor: SessionRepository,
        settingsInteractor: SettingsInteractor,
        suggestAddressInteractor: LocationTracker,
        orderInteractor: OrderController,
        tripsInteractor: TripsInteractor,
        navigateInteractor: NavigateInteractor,
        addressInteractor: AddressInteractor,
        debugManager: DebugManager,
        newOrderController: NewOrderController,
    ): AuthPresenter {
        // Named arguments keep each dependency on its own parameter even where names differ:
        // suggestAddressInteractor becomes suggestInteractor and tripsInteractor becomes
        // tripInteractor.
        return AuthPresenterImpl(
            context = context,
            settingsInteractor = settingsInteractor,
            authInteractor = authInteractor,
            suggestInteractor = suggestAddressInteractor,
            orderInteractor = orderInteractor,
            tripInteractor = tripsInteractor,
            navigateInteractor = navigateInteractor,
            addressInteractor = addressInteractor,
            debugManager = debugManager,
            newOrderController = newOrderController
        )
    }
}
