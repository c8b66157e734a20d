package com.priravik.priravik.api

import app.model.RoutePoint

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

import logging.Logger

import com.google.gson.JsonElement
import com.google.gson.JsonNull

import com.priravik.priravik.exceptions.BadResponseException

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.request
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode

class CaptchaResultCoroutine(
    private val apiImpl: ApiImpl,
    private val url: String,
    private val response: HttpResponse,
    private val builder: HttpRequestBuilder,
    private val resultMap: MutableMap<String, Any>
) {
    // Repeats the request with a fresh captcha token for as long as the server still asks for one.
    suspend fun invoke(scope: CoroutineScope): Pair<RoutePoint?, HttpStatusCode>? {
        // The loop runs only while scope.isActive holds. If that ends before a final response,
        // invoke returns null, not a pair.
        while (scope.isActive) {
            val captchaToken = apiImpl.captchaManager.getToken()
            // A null or blank token stops the retries with BadResponseException. It carries the
            // url and the status of the response given to the constructor, not a retry's status.
            if (captchaToken.isNullOrBlank()) {
                throw BadResponseException(url, response.status)
            }

            builder.headers["X-Captcha-Token"] = captchaToken

            val retryResponse = apiImpl.httpClient.request(builder)
            // If the body cannot be read it becomes empty, so the value is null but the retry's
            // status is still returned.
            val bodyStr = try {
                retryResponse.bodyAsText()
            } catch (err: Throwable) {
                ""
            }

            val value = if (bodyStr.isBlank()) {
                null
            } else {
                try {
                    val jsonElement = (apiImpl.gsonProvider.get().fromJson(bodyStr, JsonElement::class.java))
                        ?: JsonNull.INSTANCE
                    // Headers are merged into resultMap before the typed parse, so a later parse
                    // failure does not undo them.
                    if (jsonElement.isJsonObject) {
                        apiImpl.processJsonObject(jsonElement.asJsonObject, resultMap, retryResponse.headers)
                    } else if (jsonElement.isJsonArray) {
                        jsonElement.asJsonArray.forEach {
                            if (it.isJsonObject) {
                                apiImpl.processJsonObject(it.asJsonObject, resultMap, retryResponse.headers)
                            }
                        }
                    }
                    apiImpl.gsonProvider.get()
                        .fromJson<RoutePoint>(jsonElement, RoutePointTypeToken().type)
                } catch (err: Throwable) {
                    // Any parse failure gives a null value instead of throwing.
                    Logger.error(err)
                    null
                }
            }
            val resultPair = Pair(value, retryResponse.status)
            // A retry happens only if all of these hold: the response is not a captcha response,
            // the captchaRequired preference is 1, the pair is not a captcha pair, and
            // X-Captcha-Required is "true" in any case. Otherwise the pair is returned.
            if(!apiImpl.isCaptchaSkipped(retryResponse) && apiImpl.preferences.getInt("captchaRequired", 0) == 1 && !apiImpl.isResultCaptchaSkipped(resultPair)) {
                val isCaptchaRequired = retryResponse.headers["X-Captcha-Required"]?.lowercase()
                if(isCaptchaRequired == "true") {
                    continue
                }
            }
            return resultPair
        }
        return null
    }
}
