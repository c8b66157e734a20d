package app.interactor

import chat.ChatInfo
import result.ApiResult

/** The trip chat with the driver: loading it, writing to it, and asking for a call. */
interface NetworkHelper {
    suspend fun loadChat(tripId: Long): ApiResult<ChatInfo>

    suspend fun sendMessage(tripId: Long, text: String): ApiResult<Unit>

    /** Asks the driver to get in touch ([typeContact]/[typeMethod]); the server's answer text. */
    suspend fun callTo(tripId: Long, typeContact: String, typeMethod: String): String?
}
