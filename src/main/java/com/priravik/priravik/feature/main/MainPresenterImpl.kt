package com.priravik.priravik.feature.main

import android.content.Intent
import android.net.Uri
import app.model.City
import app.model.ObjectWithType
import app.model.OrderDeeplink
import rides.filter.RideListFilters

/**
 * Each nested continuation captures its data up front and applies it to a MainView only when
 * invoked.
 */
class MainPresenterImpl {
    class ActiveTripsCountContinuation(private val items: List<ObjectWithType>) {
        operator fun invoke(view: MainView) {
            view.setActiveTripsCount(RideListFilters.countActiveRides(items))
        }
    }

    class UpdateAvailableContinuation() {
        operator fun invoke(view: MainView) {
            view.showUpdateAvailable()
        }
    }

    class UpdateCanceledContinuation(private val error: Throwable?) {
        operator fun invoke(view: MainView) {
            view.showUpdateError(error)
        }
    }

    class UpdateDownloadedContinuation() {
        operator fun invoke(view: MainView) {
            view.showUpdateDownloaded()
        }
    }

    class DeepLinkContinuation(private val uri: Uri?, private val presenter: MainPresenterImpl, private val intent: Intent) {
        suspend operator fun invoke(view: MainView) {
            // A null uri has no host, so nothing is cancelled, yet the order tab still opens and
            // the deeplink is still saved as Pending.
            when (uri?.host) {
                "order.example", "gmm1", "order" -> presenter.cancelAddressSuggest()
            }
            view.openOrderTab()
            presenter.orderDeeplinkRepository.save(OrderDeeplink(uri, intent, OrderDeeplink.State.Pending))
        }
    }

    class CityShowContinuation() {
        operator fun invoke(view: MainView) {
            view.openCitiesActivity(true)
        }
    }

    class CityOpenContinuation() {
        operator fun invoke(view: MainView) {
            view.openCitiesActivity()
        }
    }

    class CityDisplayContinuation(private val presenter: MainPresenterImpl, private val city: City) {
        operator fun invoke(view: MainView) {
            // The flag is read from the presenter at invoke time, not when the continuation was
            // built.
            view.showCity(presenter.isChangeCityButtonEnabled, city)
        }
    }

    class MenuStateContinuation(private val count: Int) {
        operator fun invoke(view: MainView) {
            // A count of zero or below hides the menu state.
            view.updateMenuState(count > 0, count)
        }
    }
}
