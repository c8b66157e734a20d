/*
 * Repeats a request with captcha tokens and turns the final response into a
 * TariffCategoryDeliveryTimeResponse paired with that response's HTTP status. Each pass puts a
 * token from captchaManager on the shared builder and re-executes it. It then passes every JSON
 * object in the body to processJsonObject to fill resultMap, and deserializes the whole element.
 * The loop has no attempt limit: it ends when a check returns, when no token is available, or with
 * null when the scope is no longer active.
 */
package com.priravik.priravik.api

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import com.google.gson.reflect.TypeToken
import app.model.TariffCategoryDeliveryTimeResponse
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

internal suspend fun ApiImpl.processCaptchaResult(
    scope: CoroutineScope,
    requestUrl: String,
    response: HttpResponse,
    builder: HttpRequestBuilder,
    resultMap: MutableMap<String, Any?>
): Pair<TariffCategoryDeliveryTimeResponse?, HttpStatusCode>? {
    var currentResponse = response

    // Repeats the request with a fresh captcha token while the server still asks for one
    while (true) {
        // Checked before each attempt, so a cancelled scope yields null instead of another
        // request.
        if (!scope.isActive) {
            return null
        }

        val captchaToken = captchaManager.getToken()
        if (captchaToken.isNullOrBlank()) {
            // The exception carries the status of the response originally passed in, even after
            // retries.
            throw BadResponseException(requestUrl, response.status)
        }

        builder.headers["X-Captcha-Token"] = captchaToken
        currentResponse = HttpStatement(builder, httpClient).execute()
        // A body that cannot be read counts as empty and so yields a null value rather than an
        // error.
        val body = runCatching { currentResponse.bodyAsText() }.getOrDefault("")

        val resultData = run {
            if (body.isBlank()) {
                Result.success<TariffCategoryDeliveryTimeResponse?>(null)
            } else {
                runCatching {
                    val jsonElement = gsonProvider.get().fromJson(body, JsonElement::class.java) ?: JsonNull.INSTANCE
                    when {
                        jsonElement.isJsonObject -> {
                            processJsonObject(jsonElement.asJsonObject, resultMap, currentResponse.headers)
                        }

                        jsonElement.isJsonArray -> {
                            jsonElement.asJsonArray.forEach { element ->
                                if (element.isJsonObject) {
                                    processJsonObject(element.asJsonObject, resultMap, currentResponse.headers)
                                }
                            }
                        }
                    }
                    gsonProvider.get().fromJson<TariffCategoryDeliveryTimeResponse?>(jsonElement, CaptchaResultTypeToken().type)
                }
            }
        }.onFailure { error ->
            Logger.error(error)
        }

        // A logged parse failure leaves the first element null, but the status is still returned.
        val result = resultData.getOrNull() to currentResponse.status
        val currentBlocked = isCaptchaSkipped(currentResponse)
        // Unless isCaptchaSkipped is true, the result is returned in three cases: captchaRequired
        // is not 1, isResultCaptchaSkipped is true, or X-Captcha-Required is not "true" in any
        // letter case. Only if all three checks fail does the loop retry. A missing header gives
        // null and so returns.
        if (!currentBlocked) {
            val preferences = preferences
            if (preferences.getInt("captchaRequired", 0) != 1) {
                return result
            }

            if (isResultCaptchaSkipped(result)) {
                return result
            }

            val captchaHeader = currentResponse.headers["X-Captcha-Required"]?.lowercase(Locale.ROOT)
            if (captchaHeader != "true") {
                return result
            }
            continue
        }

        return result
    }
}

class CaptchaResultTypeToken : TypeToken<TariffCategoryDeliveryTimeResponse>()
