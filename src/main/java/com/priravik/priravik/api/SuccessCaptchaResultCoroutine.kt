/*
 * Keeps re-executing a request the server answered with a captcha demand, attaching a new token
 * from the owner's captcha manager each time. The stored builder is reused and changed in place.
 * Each reply body becomes a JSON tree whose objects are passed, with savedMap and the reply
 * headers, to the owner's processJsonObject before the tree is mapped to SuccessMessageResponse
 * through the nested type token. A pass returns its value and status unless every retry condition
 * holds.
 */
package com.priravik.priravik.api

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import com.google.gson.reflect.TypeToken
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
import logging.Logger

class SuccessCaptchaResultCoroutine(
    private val owner: ApiImpl,
    private val label: String,
    private val response: HttpResponse,
    private val builder: HttpRequestBuilder,
    private val savedMap: MutableMap<String, Any?>
) {
    // Repeats the request with a fresh captcha token for as long as the server still asks for one.
    suspend operator fun invoke(scope: CoroutineScope): Pair<SuccessMessageResponse?, HttpStatusCode>? {
        // Loops until a result is returned, a blank token throws, or the scope is no longer active.
        while (true) {
            if (!scope.isActive) {
                return null
            }
            val token = owner.captchaManager.getToken()
            if (token == null || token.isBlank()) {
                // The thrown status is the one from the first reply, not from a retry.
                throw BadResponseException(label, response.status)
            }
            // Ktor's header() appends a value, so the previous token is removed first; without
            // this, each pass would add one more token value.
            builder.headers.remove("X-Captcha-Token")
            builder.header("X-Captcha-Token", token)
            val statement = HttpStatement(builder, owner.httpClient)
            val retryResponse = statement.execute()
            // An unreadable body is treated as empty, which gives a null value with the reply
            // status.
            val bodyText = runCatching { retryResponse.bodyAsText() }.getOrDefault("")
            val parsed = if (bodyText.isBlank()) {
                null
            } else {
                runCatching {
                    val gson = owner.gsonProvider.get()
                    val element = gson.fromJson(bodyText, JsonElement::class.java) ?: JsonNull.INSTANCE
                    if (element.isJsonObject) {
                        owner.processJsonObject(element.asJsonObject, savedMap, retryResponse.headers)
                    } else if (element.isJsonArray) {
                        for (value in element.asJsonArray) {
                            if (value.isJsonObject) {
                                owner.processJsonObject(value.asJsonObject, savedMap, retryResponse.headers)
                            }
                        }
                    }
                    // Reuses the parsed tree rather than reading the text again.
                    gson.fromJson<SuccessMessageResponse>(element, SuccessMessageTypeToken().type)
                }.getOrElse { throwable ->
                    Logger.error(throwable)
                    // Any failure in parsing or processing is logged, the value becomes null, and
                    // the status is still checked for a retry.
                    null
                }
            }
            val result = parsed to retryResponse.status
            val bypass = owner.isCaptchaSkipped(retryResponse)
            // A retry needs all four conditions: no skip for the reply, the captchaRequired
            // preference equal to 1 (default 0), no skip for the result, and a header reading
            // "true" ignoring case. A missing header reads as empty, so the pass returns.
            val needsRetry = !bypass && owner.preferences.getInt("captchaRequired", 0) == 1 && !owner.isResultCaptchaSkipped(result
            ) && retryResponse.headers["X-Captcha-Required"].orEmpty().lowercase() == "true"
            if (!needsRetry) {
                return result
            }
        }
    }

    /**
     * Gives Gson the full SuccessMessageResponse type for the mapping above.
     */
    class SuccessMessageTypeToken : TypeToken<SuccessMessageResponse>()
}
