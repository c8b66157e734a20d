/*
 * Resends a request that hit a captcha demand, putting a fresh captcha token on it each round and
 * decoding the reply into an ArchivedOrder. Each pass mutates the same request builder and runs it
 * on the shared httpClient. It passes every JSON object in the reply, with that reply's headers,
 * to processJsonObject. The skip helpers, the captchaRequired preference and the
 * X-Captcha-Required header then decide whether to return or loop again.
 */
package com.priravik.priravik.api

import logging.Logger
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.priravik.priravik.exceptions.BadResponseException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import app.model.ArchivedOrder

// Repeats the request with a fresh captcha token for as long as the server keeps asking for one.
private suspend fun ApiImpl.processResponseCaptcha(
    coroutineScope: CoroutineScope,
    url: String,
    it: HttpResponse,
    possibleInvalidCaptchaRequest: HttpRequestBuilder,
    requestParams: Map<String, Any>
): Pair<ArchivedOrder?, HttpStatusCode>? {
    // Null is returned only once the scope is no longer active; every other exit is a return or a
    // throw.
    while (coroutineScope.isActive) {
        val captchaToken = captchaManager.getToken()
        if(captchaToken.isNullOrBlank()) {
            // The status reported is that of the original response passed as it, not of any retry.
            throw BadResponseException(url, it.status)
        } else {
            // Set replaces any earlier value, so each retry carries only the newest token.
            possibleInvalidCaptchaRequest.headers.set(
                "X-Captcha-Token",
                captchaToken
            )
            val newHttpStatement = HttpStatement(possibleInvalidCaptchaRequest, httpClient)
            var possibleCaptchaResponse = newHttpStatement.execute()

            // A failed body read counts as an empty body and gives a null result.
            val captchaResponseBodyText = possibleCaptchaResponse.runCatching { bodyAsText() }.getOrNull() ?: ""
            val dummyResult = null

            val result = if (captchaResponseBodyText.isBlank()) dummyResult else {
                // Any parse or mapping failure is logged and becomes a null result
                // rather than ending the loop.
                kotlin.runCatching {
                    val mainJson = gsonProvider.get().fromJson(captchaResponseBodyText, JsonElement::class.java)
                        ?: JsonNull.INSTANCE

                    when {
                        mainJson.isJsonObject -> processJsonObject(mainJson.asJsonObject, requestParams, possibleCaptchaResponse.headers)
                        mainJson.isJsonArray -> mainJson.asJsonArray.forEach {
                            if (it.isJsonObject) {
                                processJsonObject(it.asJsonObject, requestParams, possibleCaptchaResponse.headers)
                            }
                        }
                    }

                    gsonProvider.get().fromJson<ArchivedOrder>(mainJson, ArchivedOrderTypeToken().type)
                }.also { it.exceptionOrNull()?.let { ex -> Logger.error(ex) } }.getOrDefault(dummyResult)
            }

            val captchaResponse = result to possibleCaptchaResponse.status
            if (!isCaptchaSkipped(possibleCaptchaResponse)) {
                // Stops when the preference is anything but 1 (default 0) or the decoded result is
                // judged captcha-skipped.
                if (preferences.getInt("captchaRequired", 0) != 1 || isResultCaptchaSkipped(captchaResponse))
                    return captchaResponse
                // A missing header reads as empty and stops the loop; only "true", in any letter
                // case, asks for another token.
                if (possibleCaptchaResponse.headers.get("X-Captcha-Required")?.lowercase(Locale.ROOT).orEmpty() != "true") {
                    return captchaResponse
                }
            } else {
                return captchaResponse
            }
        }
    }
    return null
}
