package com.priravik.priravik.api

import app.model.TariffCategoryDeliveryTimeResponse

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

import app.reflect.TypeCapture

class CaptchaResultCoroutineAlt(
    private val apiImpl: ApiImpl,
    private val url: String,
    private val response: HttpResponse,
    private val builder: HttpRequestBuilder,
    private val resultMap: MutableMap<String, Any>
) {
    // Repeats the request with a fresh captcha token for as long as the server still asks for one.
    suspend fun invoke(scope: CoroutineScope): Pair<TariffCategoryDeliveryTimeResponse?, HttpStatusCode>? {
        // The loop runs only while scope.isActive holds. If that ends first, invoke returns null
        // instead of a pair.
        while (scope.isActive) {
            val captchaToken = apiImpl.captchaManager.getToken()
            // A null or blank token ends the retries with BadResponseException. It uses the status
            // of the constructor's response, not the status of any retry.
            if (captchaToken.isNullOrBlank()) {
                throw BadResponseException(url, response.status)
            }

            builder.headers["X-Captcha-Token"] = captchaToken

            val retryResponse = apiImpl.httpClient.request(builder)
            // An unreadable body counts as empty, which gives a null value with the retry's
            // status.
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
                    // Array elements that are not objects are skipped. Headers reach resultMap
                    // even if the typed parse below then fails.
                    if (jsonElement.isJsonObject) {
                        apiImpl.processJsonObject(jsonElement.asJsonObject, resultMap, retryResponse.headers)
                    } else if (jsonElement.isJsonArray) {
                        jsonElement.asJsonArray.forEach {
                            if (it.isJsonObject) {
                                apiImpl.processJsonObject(it.asJsonObject, resultMap, retryResponse.headers)
                            }
                        }
                    }
                    apiImpl.gsonProvider.get().fromJson<TariffCategoryDeliveryTimeResponse>(
                        jsonElement,
                        CaptchaResultTypeToken().type
                    )
                } catch (err: Throwable) {
                    // A failed parse yields a null value rather than an exception.
                    Logger.error(err)
                    null
                }
            }
            val resultPair = Pair(value, retryResponse.status)
            // The request is sent again only if it is not a captcha response, the preference
            // captchaRequired equals 1, the pair is not a captcha pair, and X-Captcha-Required
            // reads "true" in any case.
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

    /**
     * The subclass fixes TariffCategoryDeliveryTimeResponse as the type argument, which is kept in
     * the class signature.
     */
    class CaptchaResultTypeToken : TypeCapture<TariffCategoryDeliveryTimeResponse>()
}
