/*
 * Resends a stored HTTP request with a captcha token from the captcha manager, then turns the JSON
 * reply into a typed list paired with the response status. Each round checks M_2.h on the scope,
 * fetches a token, sets it as a header, runs the request and reads the body. Every JSON object in
 * the body goes through applyJsonObject with savedParams and the response headers before
 * conversion. A round returns unless the stored "captchaRequired" flag is 1, the pair is not
 * accepted and the reply asks for a captcha again. The two fetchers differ only in element type,
 * Template versus DriverPosition.
 */
package com.priravik.priravik.api

import E9.L_2
import E9.M_2

import app.model.DeliveryTimeEntry
import app.model.DriverPosition
import app.model.Template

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

import java.util.Locale

/**
 * The nested fetchers reach this class only through their saved instance, using its
 * captchaManager, httpClient, gsonProvider, preferences, applyJsonObject, isCaptchaSkipped and
 * isResultAccepted.
 */
class ApiImpl {
    /**
     * savedBuilder is changed in place on every round, while savedResponse is read only for its
     * status when no token can be had.
     */
    class CaptchaResultFetcher(
        private val savedApi: ApiImpl,
        private val label: String,
        private val savedResponse: HttpResponse,
        private val savedBuilder: HttpRequestBuilder,
        private val savedParams: MutableMap<String, Any>
    ) {
        // Resends the request with a fresh captcha token for as long as the server still asks for one
        suspend fun invoke(scope: L_2): Pair<List<Template>?, HttpStatusCode>? {
            // Only the continue further down loops again; every other branch returns or throws.
            while (true) {
                // A false check returns plain null, which callers can tell apart from a pair whose
                // list is null.
                if (!M_2.h(scope)) {
                    return null
                }
                val fetchToken = savedApi.captchaManager.fetchToken()
                // The exception carries the status of the response saved at construction, not that
                // of any resent request.
                if (fetchToken == null || fetchToken.isBlank()) {
                    throw BadResponseException(label, savedResponse.status)
                }
                // Setting the header replaces the previous round's token, so each request carries
                // only the newest one.
                savedBuilder.headers["X-Captcha-Token"] = fetchToken
                val httpClient = savedApi.httpClient
                val response = HttpStatement(savedBuilder, httpClient).execute()
                // A failed body read becomes an empty string, so parsing is skipped and the status
                // is still returned with a null list.
                val bodyContent = runCatching { response.bodyAsText() }.getOrNull().orEmpty()
                val parseResult = if (bodyContent.isNotBlank()) {
                    runCatching {
                        // A null parse result is swapped for JsonNull so the type checks below can
                        // be made without a null check.
                        val jsonElement = savedApi.gsonProvider.get().fromJson(bodyContent, JsonElement::class.java) ?: JsonNull.INSTANCE
                        // For a body like [{...}, 5, {...}], applyJsonObject runs twice and the
                        // number is skipped.
                        if (jsonElement.isJsonObject) {
                            savedApi.applyJsonObject(jsonElement.asJsonObject, savedParams, response.headers)
                        } else if (jsonElement.isJsonArray) {
                            val jsonArray = jsonElement.asJsonArray
                            for (item in jsonArray) {
                                if (item.isJsonObject) {
                                    savedApi.applyJsonObject(item.asJsonObject, savedParams, response.headers)
                                }
                            }
                        }
                        // Any throw from parsing, applyJsonObject or this conversion is caught by
                        // runCatching rather than leaving the loop.
                        savedApi.gsonProvider.get().fromJson<List<Template>>(jsonElement, object : V3.a_2<List<Template>>() {}.d())
                    }
                } else {
                    null
                }
                val exceptionOrNull = parseResult?.exceptionOrNull()
                if (exceptionOrNull != null) {
                    // The error is handed to aa.a_2.a.c and not rethrown, so the caller sees a
                    // null list with the real status.
                    aa.a_2.a.c(exceptionOrNull)
                }
                val result = parseResult?.getOrNull()
                val pair = result to response.status
                // isCaptchaSkipped is checked before the stored flag, so it ends the loop whatever
                // the flag holds.
                if (savedApi.isCaptchaSkipped(response)) {
                    return pair
                }
                // An unset flag reads as 0, so a retry can only happen when it is exactly 1.
                val captchaRequired = savedApi.preferences.getInt("captchaRequired", 0)
                return if (captchaRequired != 1 || savedApi.isResultAccepted(pair)) {
                    pair
                } else {
                    val header: String? = response.headers["X-Captcha-Required"]
                    // The header is lowercased first, so "TRUE" or "True" retries, while a missing
                    // header becomes "" and the pair is returned.
                    if (header?.lowercase(Locale.ROOT) ?: "" == "true") {
                        continue
                    } else {
                        pair
                    }
                }
            }
        }
    }

    /**
     * Same flow as CaptchaResultFetcher, with replies converted to a list of DriverPosition.
     */
    class CaptchaResultFetcherAlt(
        private val savedApi: ApiImpl,
        private val label: String,
        private val savedResponse: HttpResponse,
        private val savedBuilder: HttpRequestBuilder,
        private val savedParams: MutableMap<String, Any>
    ) {
        // Resends the request with a fresh captcha token for as long as the server still asks for one
        suspend fun invoke(scope: L_2): Pair<List<DriverPosition>?, HttpStatusCode>? {
            while (true) {
                if (!M_2.h(scope)) {
                    return null
                }
                val fetchToken = savedApi.captchaManager.fetchToken()
                if (fetchToken == null || fetchToken.isBlank()) {
                    throw BadResponseException(label, savedResponse.status)
                }
                savedBuilder.headers["X-Captcha-Token"] = fetchToken
                val httpClient = savedApi.httpClient
                val response = HttpStatement(savedBuilder, httpClient).execute()
                val bodyContent = runCatching { response.bodyAsText() }.getOrNull().orEmpty()
                val parseResult = if (bodyContent.isNotBlank()) {
                    runCatching {
                        val jsonElement = savedApi.gsonProvider.get().fromJson(bodyContent, JsonElement::class.java) ?: JsonNull.INSTANCE
                        if (jsonElement.isJsonObject) {
                            savedApi.applyJsonObject(jsonElement.asJsonObject, savedParams, response.headers)
                        } else if (jsonElement.isJsonArray) {
                            val jsonArray = jsonElement.asJsonArray
                            for (item in jsonArray) {
                                if (item.isJsonObject) {
                                    savedApi.applyJsonObject(item.asJsonObject, savedParams, response.headers)
                                }
                            }
                        }
                        savedApi.gsonProvider.get().fromJson<List<DriverPosition>>(jsonElement, object : V3.a_2<List<DriverPosition>>() {}.d())
                    }
                } else {
                    null
                }
                val exceptionOrNull = parseResult?.exceptionOrNull()
                if (exceptionOrNull != null) {
                    aa.a_2.a.c(exceptionOrNull)
                }
                val result = parseResult?.getOrNull()
                val pair = result to response.status
                if (savedApi.isCaptchaSkipped(response)) {
                    return pair
                }
                val captchaRequired = savedApi.preferences.getInt("captchaRequired", 0)
                return if (captchaRequired != 1 || savedApi.isResultAccepted(pair)) {
                    pair
                } else {
                    val header: String? = response.headers["X-Captcha-Required"]
                    if (header?.lowercase(Locale.ROOT) ?: "" == "true") {
                        continue
                    } else {
                        pair
                    }
                }
            }
        }
    }

    /**
     * Named subclasses of V3.a_2 bound to one response type each, where the fetchers build theirs
     * anonymously during conversion.
     */
    class DetailListTypeToken : V3.a_2<List<DeliveryTimeEntry>>()

    class SuccessMessageTypeToken : V3.a_2<SuccessMessageResponse>()
}
