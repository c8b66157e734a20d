/*
 * Sends a request again with a captcha token each time the server demands one. Each attempt parses
 * the reply as JSON, hands every object in it to the API for processing, and then maps it to a
 * success-message response paired with the HTTP status.
 */
package com.priravik.priravik.api

import logging.Logger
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

class RetryCaptchaResultCoroutine(
    private val api: ApiImpl,
    private val url: String,
    private val response: HttpResponse,
    private val builder: HttpRequestBuilder,
    private val map: Map<String, Any>
) {
    suspend fun invoke(s: CoroutineScope): Pair<SuccessMessageResponse?, HttpStatusCode>? {
        // Repeats the request with a fresh captcha token while the server keeps asking for one
        while (true) {
            // Cancellation is checked before each attempt, so a cancelled scope yields null
            // instead of another request.
            if (!s.isActive) return null
            val type = api.captchaManager.getToken()
            // With no usable token the loop stops with an exception built from the original
            // response's status.
            if (type.isNullOrBlank()) throw BadResponseException(url, response.status)
            // The builder is shared across passes, so this overwrites the token that was sent on
            // the previous try.
            builder.headers["X-Captcha-Token"] = type
            val call = HttpStatement(builder, api.httpClient).execute()
            val body = try {
                // A body that cannot be read is treated as empty, giving a null result paired with
                // the actual status.
                call.bodyAsText()
            } catch (e: Throwable) {
                ""
            }
            val res = if (body.isBlank()) null else try {
                // If Gson returns null for the input, JsonNull stands in so the isJsonObject and
                // isJsonArray checks still apply.
                val json = api.gsonProvider.get().fromJson(body, JsonElement::class.java) ?: JsonNull.INSTANCE
                if (json.isJsonObject) {
                    api.processJsonObject(json.asJsonObject, map, call.headers)
                } else if (json.isJsonArray) {
                    // Array elements that are not objects are skipped and never processed.
                    json.asJsonArray.forEach {
                        if (it.isJsonObject) {
                            api.processJsonObject(it.asJsonObject, map, call.headers)
                        }
                    }
                }
                api.gsonProvider.get().fromJson<SuccessMessageResponse>(json, object : TypeToken<SuccessMessageResponse>() {}.type)
            } catch (e: Throwable) {
                // Any failure while parsing or processing is logged and yields a null body rather
                // than propagating.
                Logger.error(e)
                null
            }
            val result = res to call.status
            // Loops again only if every condition holds, for example the captchaRequired
            // preference is 1 and the header equals "true" ignoring case; otherwise the result is
            // returned.
            if (!api.isCaptchaSkipped(call) && api.preferences.getInt("captchaRequired", 0) == 1 && !api.isResultCaptchaSkipped(result) && call.headers["X-Captcha-Required"]?.lowercase() == "true") {
                continue
            }
            return result
        }
    }
}
