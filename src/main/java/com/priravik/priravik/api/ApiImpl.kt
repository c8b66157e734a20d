package com.priravik.priravik.api

import E9.L_2
import E9.M_2
import V3.a_2
import android.content.SharedPreferences
import captcha.CaptchaManager
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.priravik.priravik.exceptions.BadResponseException
import com.priravik.priravik.struct.SuccessMessageResponse
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import logging.Logger
import app.model.DriverPosition
import app.model.TariffCategory
import app.model.Template

class ApiImpl(
    private val httpClient: HttpClient,
    private val preferences: SharedPreferences,
    private val gson: Lazy<Gson>,
    private val captchaManager: CaptchaManager
) {

    companion object {
        /**
         * Int preference; captcha retries happen only while it equals 1.
         */
        private const val PREFERENCE_CAPTCHA_REQUIRED = "captchaRequired"
    }

    // Repeats the request with a fresh captcha token for as long as the server keeps asking for one
    private suspend fun processCaptchaResponse(scope: L_2, url: String, content: HttpResponse, description: HttpRequestBuilder, messages: MutableMap<String, Any>): Pair<List<Template>?, HttpStatusCode>? {
        while (M_2.h(scope)) {
            val captchaToken = captchaManager.getToken()
            // A missing or blank token ends the whole call by throwing, and the exception carries
            // the status of the first response, content, not of any retry.
            if (captchaToken.isNullOrBlank()) {
                throw BadResponseException(url, content.status)
            } else {
                description.header("X-Captcha-Token", captchaToken)

                val resp = HttpStatement(description, httpClient).execute()

                // A body that cannot be read counts as empty, so data stays null but the status is
                // still returned.
                val body = try {
                    resp.bodyAsText()
                } catch (ignored: Throwable) {
                    ""
                }

                var data: List<Template>? = null
                if (body.isNotBlank()) {
                    try {
                        val root = gson.value.fromJson(body, JsonElement::class.java) ?: JsonNull.INSTANCE
                        when {
                            root.isJsonObject -> {
                                // Messages are collected from a top-level object, or from each
                                // object element of a top-level array; other elements are skipped.
                                processJsonObject(root.asJsonObject, messages, resp.headers)
                            }
                            root.isJsonArray -> {
                                root.asJsonArray.forEach {
                                    if (it.isJsonObject) {
                                        processJsonObject(it.asJsonObject, messages, resp.headers)
                                    }
                                }
                            }
                        }
                        val clazz = object : a_2<List<Template>>() {}.d()
                        data = gson.value.fromJson(root, clazz)
                    } catch (e: Throwable) {
                        Logger.error(e)
                    }
                }

                val rs = Pair(data, resp.status)
                // Each of these three checks returns the result without retrying; the preference
                // allows a retry only when it holds exactly 1, and an absent key reads as 0.
                if (isCaptchaSkipped(resp) || preferences.getInt(PREFERENCE_CAPTCHA_REQUIRED, 0) != 1 || isResultCaptchaSkipped(rs)) {
                    return rs
                }
                // Only a header equal to "true" in any letter case sends the loop round again with
                // a new token; an absent or other value returns this result.
                if (resp.headers["X-Captcha-Required"].orEmpty().lowercase() == "true") {
                    continue
                }
                return rs
            }
        }

        // Null means the loop condition failed before a response was accepted.
        return null
    }

    // Repeats the request with a fresh captcha token for as long as the server keeps asking for one
    private suspend fun processCaptchaResponseList(scope: L_2, url: String, content: HttpResponse, description: HttpRequestBuilder, messages: MutableMap<String, Any>): Pair<List<TariffCategory>?, HttpStatusCode>? {
        while (M_2.h(scope)) {
            val captchaToken = captchaManager.getToken()
            if (captchaToken.isNullOrBlank()) {
                throw BadResponseException(url, content.status)
            } else {
                description.header("X-Captcha-Token", captchaToken)

                val resp = HttpStatement(description, httpClient).execute()

                val body = try {
                    resp.bodyAsText()
                } catch (ignored: Throwable) {
                    ""
                }

                var data: List<TariffCategory>? = null
                if (body.isNotBlank()) {
                    try {
                        val root = gson.value.fromJson(body, JsonElement::class.java) ?: JsonNull.INSTANCE
                        when {
                            root.isJsonObject -> {
                                processJsonObject(root.asJsonObject, messages, resp.headers)
                            }
                            root.isJsonArray -> {
                                root.asJsonArray.forEach {
                                    if (it.isJsonObject) {
                                        processJsonObject(it.asJsonObject, messages, resp.headers)
                                    }
                                }
                            }
                        }
                        val clazz = ApiItemListTypeToken().d()
                        data = gson.value.fromJson(root, clazz)
                    } catch (e: Throwable) {
                        Logger.error(e)
                    }
                }

                val rs = Pair(data, resp.status)
                if (isCaptchaSkipped(resp) || preferences.getInt(PREFERENCE_CAPTCHA_REQUIRED, 0) != 1 || isResultCaptchaSkipped(rs)) {
                    return rs
                }
                if (resp.headers["X-Captcha-Required"].orEmpty().lowercase() == "true") {
                    continue
                }
                return rs
            }
        }

        return null
    }

    class ApiTypeTokenList : a_2<List<DriverPosition>>()

    class ApiItemListTypeToken : a_2<List<TariffCategory>>()

    class SuccessMessageTypeToken : a_2<SuccessMessageResponse>()
}
