/*
 * Retries a request with captcha tokens until the server stops asking, then returns the final body
 * as an ArchivedOrder together with its HTTP status. The same builder is reused on each pass, and
 * its X-Captcha-Token header is overwritten with a new token before execution. Before
 * deserializing, each JSON object in the body goes through processJsonObject, which receives
 * resultMap and the response headers. This covers a top-level object and any object inside a
 * top-level array. There is no attempt limit: the loop stops on a return, a missing token, or
 * cancellation.
 */
package com.priravik.priravik.api

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import com.google.gson.reflect.TypeToken
import app.model.ArchivedOrder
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

internal suspend fun ApiImpl.processCaptchaVerify(
    scope: CoroutineScope,
    requestUrl: String,
    response: HttpResponse,
    builder: HttpRequestBuilder,
    resultMap: MutableMap<String, Any?>
): Pair<ArchivedOrder?, HttpStatusCode>? {
    var currentResponse = response

    // Repeats the request with a fresh captcha token while the server still asks for one
    while (true) {
        if (!scope.isActive) {
            return null
        }

        val captchaToken = captchaManager.getToken()
        if (captchaToken.isNullOrBlank()) {
            // A blank or null token ends retries with a BadResponseException built from the first
            // response's status.
            throw BadResponseException(requestUrl, response.status)
        }

        builder.headers["X-Captcha-Token"] = captchaToken
        currentResponse = HttpStatement(builder, httpClient).execute()
        val body = runCatching { currentResponse.bodyAsText() }.getOrDefault("")

        val resultData = run {
            // An empty body is a successful null value, so no parse is attempted.
            if (body.isBlank()) {
                Result.success<ArchivedOrder?>(null)
            } else {
                runCatching {
                    // A null parse result becomes JsonNull, so the checks below and fromJson get a
                    // non-null element.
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
                    gsonProvider.get().fromJson<ArchivedOrder?>(jsonElement, CaptchaVerifyTypeToken().type)
                }
            }
        }.onFailure { error ->
            Logger.error(error)
        }

        val result = resultData.getOrNull() to currentResponse.status
        val currentBlocked = isCaptchaSkipped(currentResponse)
        // A response for which isCaptchaSkipped is true is returned immediately. Otherwise another
        // pass needs all three conditions together: captchaRequired equal to 1,
        // isResultCaptchaSkipped false, and the header lowercased to "true".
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

class CaptchaVerifyTypeToken : TypeToken<ArchivedOrder>()
