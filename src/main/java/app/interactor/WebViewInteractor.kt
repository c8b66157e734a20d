package app.interactor

import app.model.AcquiringResponse

/** What the legacy web view asks of the app: the acquiring (add card / top up) form and page actions. */
interface WebViewInteractor {
    suspend fun getAcquiringResponse(accountId: Int): AcquiringResponse?

    /** Hands an action sent by the page to the app; returns the message to show, if any. */
    suspend fun sendAction(action: String): String?
}
