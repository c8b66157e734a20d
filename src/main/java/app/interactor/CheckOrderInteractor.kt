package app.interactor

import app.model.ScreenState

/** What the order panel shows for the outcome of an order check. */
interface CheckOrderInteractor {
    fun check(state: TripState): ScreenState?
}
