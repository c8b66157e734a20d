/*
 * Re-sends a request that the server answered with a captcha demand, with a fresh token on each
 * pass, until the reply stops demanding one. The stored builder is changed in place and executed
 * again with the owner's HTTP client. Each reply body is parsed once into a JSON tree. Every JSON
 * object in it, whether at top level or directly inside a top-level array, goes to the owner's
 * processJsonObject with savedMap and the reply headers, and the tree is then mapped to
 * ActivatePromoCodeResponse.
 */
package com.priravik.priravik.api

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import com.google.gson.reflect.TypeToken
import app.model.ActivatePromoCodeResponse
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.priravik.priravik.exceptions.BadResponseException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import logging.Logger

class CaptchaResultCoroutine4(
    private val owner: ApiImpl,
    private val label: String,
    private val response: HttpResponse,
    private val builder: HttpRequestBuilder,
    private val savedMap: MutableMap<String, Any?>
) {
    // Repeats the request with a fresh captcha token for as long as the server still asks for one.
    suspend operator fun invoke(scope: CoroutineScope): Pair<ActivatePromoCodeResponse?, HttpStatusCode>? {
        while (true) {
            // Checked before waiting for a token, so when the scope is no longer active no further
            // request is sent and null is returned.
            if (!scope.isActive) {
                return null
            }
            val token = owner.captchaManager.getToken()
            if (token == null || token.isBlank()) {
                // The exception reports the status of the original reply, not of any retry.
                throw BadResponseException(label, response.status)
            }
            // Assigning replaces the previous pass's token instead of adding a second value for
            // the same header.
            builder.headers["X-Captcha-Token"] = token
            val statement = HttpStatement(builder, owner.httpClient)
            val retryResponse = statement.execute()
            // A body that cannot be read counts as empty, so that pass yields a null value paired
            // with the reply status.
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
                    // Maps the tree already parsed above, so the body text is not parsed a second
                    // time.
                    gson.fromJson<ActivatePromoCodeResponse>(
                        element,
                        object : TypeToken<ActivatePromoCodeResponse>() {}.type
                    )
                }.getOrElse { throwable ->
                    Logger.error(throwable)
                    // A parse or processing error is logged and the value becomes null, but the
                    // retry check below still runs.
                    null
                }
            }
            val result = parsed to retryResponse.status
            val bypass = owner.isCaptchaSkipped(retryResponse)
            // A retry needs all four conditions: the reply is not skipped, the captchaRequired
            // preference is 1 (absent reads as 0), the result is not skipped, and the header is
            // "true" in any case. For example, "TRUE" retries, while a missing header becomes
            // empty and returns.
            val needsRetry = !bypass && owner.preferences.getInt("captchaRequired", 0) == 1 && !owner.isResultCaptchaSkipped(result
            ) && retryResponse.headers["X-Captcha-Required"].orEmpty().lowercase() == "true"
            if (!needsRetry) {
                return result
            }
        }
    }
}
