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

object MainComponentFactory {
    /**
     * Each call returns a fresh presenter; no instance is reused, so callers own its lifetime.
     */
    fun createMainComponent(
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
        // Arguments are matched by name, so reordering them is harmless; note
        // suggestAddressInteractor feeds suggestInteractor and tripsInteractor feeds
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
