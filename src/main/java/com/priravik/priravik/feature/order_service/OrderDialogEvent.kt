package com.priravik.priravik.feature.order_service

import app.model.ScreenState

/** What the order check or a creation attempt tells the order service screen. */
sealed class OrderDialogEvent {
    object Success : OrderDialogEvent()
    class ConfirmationRequired(val state: ScreenState) : OrderDialogEvent()
    class Denied(val state: ScreenState) : OrderDialogEvent()
    class Other(val state: ScreenState) : OrderDialogEvent()
    class NoBrariTix(val message: String?, val index: Int?) : OrderDialogEvent()
    class Error(val message: () -> String?) : OrderDialogEvent()

    companion object {
        // Read the same way as OrderPanelViewModel.createOrder reads CheckOrderInteractor.check:
        // Hidden lets the order through, CountrySelection asks for a confirmation, Closed denies it.
        fun of(state: ScreenState?): OrderDialogEvent? = when (state) {
            null -> null
            is ScreenState.Hidden -> Success
            is ScreenState.CountrySelection -> ConfirmationRequired(state)
            is ScreenState.Closed -> Denied(state)
            else -> Other(state)
        }
    }
}
