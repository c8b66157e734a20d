/*
 * Serves the web view: the acquiring info comes from the server by account id, and page actions go
 * to the session repository.
 */
package app.interactor

import app.model.AcquiringResponse
import com.priravik.priravik.api.PriravikApi
import javax.inject.Inject

class WebViewInteractorImpl @Inject constructor(
    private val serverApi: PriravikApi,
    private val sessionRepository: SessionRepository,
) : WebViewInteractor {

    override suspend fun getAcquiringResponse(accountId: Int): AcquiringResponse? =
        serverApi.getAcquiringInfo(accountId)

    override suspend fun sendAction(action: String): String? {
        sessionRepository.sendAction(action, null)
        // The result is always null, so the page gets no message to show.
        return null
    }
}
