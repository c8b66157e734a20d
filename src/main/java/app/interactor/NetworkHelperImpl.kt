/*
 * Wraps the trip chat endpoints into ApiResult values on the IO dispatcher, and forwards call
 * requests to the trip repository.
 */
package app.interactor

import chat.ChatInfo
import com.priravik.priravik.api.PriravikApi
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import result.ApiResult

class NetworkHelperImpl @Inject constructor(
    private val serverApi: PriravikApi,
    private val tripRepository: TripRepository,
) : NetworkHelper {

    override suspend fun loadChat(tripId: Long): ApiResult<ChatInfo> = withContext(Dispatchers.IO) {
        // A response marked unsuccessful becomes an Error carrying the server's message. A thrown
        // error also keeps its exception.
        runCatching { serverApi.getTripMessages(tripId) }.fold(
            onSuccess = { if (it.success) ApiResult.Success(it) else ApiResult.Error(message = it.message) },
            onFailure = { ApiResult.Error(it, it.message) },
        )
    }

    override suspend fun sendMessage(tripId: Long, text: String): ApiResult<Unit> = withContext(Dispatchers.IO) {
        runCatching { serverApi.sendTripMessage(tripId, text) }.fold(
            onSuccess = { if (it.success) ApiResult.Success(Unit) else ApiResult.Error(message = it.message) },
            onFailure = { ApiResult.Error(it, it.message) },
        )
    }

    /**
     * A failure and an answer without a message both give null, so callers cannot tell the two
     * apart.
     */
    override suspend fun callTo(tripId: Long, typeContact: String, typeMethod: String): String? =
        runCatching { tripRepository.callTo(tripId, typeContact, typeMethod)?.message }.getOrNull()
}
