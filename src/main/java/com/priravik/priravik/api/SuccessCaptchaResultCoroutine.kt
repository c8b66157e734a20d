package com.priravik.priravik.api

import E9.L_2
import E9.M_2
import V3.a_2
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.priravik.priravik.exceptions.BadResponseException
import com.priravik.priravik.struct.SuccessMessageResponse
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import log.Logger

class SuccessCaptchaResultCoroutine(
    private val owner: ApiImpl,
    private val label: String,
    private val response: HttpResponse,
    private val builder: HttpRequestBuilder,
    private val savedMap: MutableMap<String, Any?>
) {
    // Repeats the request with a fresh captcha token for as long as the server still asks for one.
    suspend operator fun invoke(scope: L_2): Pair<SuccessMessageResponse?, HttpStatusCode>? {
        // Loops until a result is returned, a blank token throws, or M_2.h rejects the scope.
        while (true) {
            // Without this check the loop could keep waiting for tokens after the scope no longer
            // passes.
            if (!M_2.h(scope)) {
                return null
            }
            val token = ApiImpl.captchaManager(owner).awaitToken()
            // The exception carries the status of the first response that triggered the captcha.
            if (token == null || token.isBlank()) {
                throw BadResponseException(label, response.status)
            }
            builder.header("X-Captcha-Token", token)
            val statement = HttpStatement(builder, ApiImpl.httpClient(owner))
            val retryResponse = statement.execute()
            // A read failure is treated like an empty body and gives a null payload.
            val bodyText = runCatching { retryResponse.bodyAsText() }.getOrDefault("")
            val parsed = if (bodyText.isBlank()) {
                null
            } else {
                runCatching {
                    val gson = ApiImpl.gsonHolder(owner).gson()
                    // Falling back to JsonNull keeps the type checks below from running on null.
                    val element = gson.fromJson(bodyText, JsonElement::class.java) ?: JsonNull.INSTANCE
                    if (element.isJsonObject) {
                        ApiImpl.handleJsonObject(owner, element.asJsonObject, savedMap, retryResponse.headers)
                    } else if (element.isJsonArray) {
                        for (value in element.asJsonArray) {
                            if (value.isJsonObject) {
                                ApiImpl.handleJsonObject(owner, value.asJsonObject, savedMap, retryResponse.headers)
                            }
                        }
                    }
                    gson.fromJson<SuccessMessageResponse>(element, SuccessMessageTypeToken().d())
                }.getOrElse { throwable ->
                    Logger.error(throwable)
                    // Parse errors are logged and swallowed, so the caller still gets the retry's
                    // status.
                    null
                }
            }
            val result = parsed to retryResponse.status
            val bypass = ApiImpl.isCaptchaExempt(owner, retryResponse)
            // "TRUE" or "True" in the header also triggers a repeat, because the value is
            // lowercased before comparing.
            val needsRetry = !bypass && ApiImpl.prefs(owner).getInt("captchaRequired", 0) == 1 && !ApiImpl.isFailedResult(
                owner,
                result
            ) && retryResponse.headers["X-Captcha-Required"].orEmpty().lowercase() == "true"
            if (!needsRetry) {
                return result
            }
        }
    }

    /**
     * Fixes SuccessMessageResponse as the type argument so d() can supply it to gson.
     */
    class SuccessMessageTypeToken : a_2<SuccessMessageResponse>()
}
