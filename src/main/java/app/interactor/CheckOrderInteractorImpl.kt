package app.interactor

import app.model.ScreenState

class CheckOrderInteractorImpl : CheckOrderInteractor {

    // A ready order hides the panel's prompts so creation goes on; an order that cannot be made
    // yet (not signed in, unfinished) closes the flow; no connection is shown as an error.
    override fun check(state: TripState): ScreenState? = when (state) {
        TripState.Accepted -> ScreenState.Hidden()
        TripState.Offline -> ScreenState.Error(null)
        TripState.Unauthorized, TripState.Draft -> ScreenState.Closed()
        else -> null
    }
}
