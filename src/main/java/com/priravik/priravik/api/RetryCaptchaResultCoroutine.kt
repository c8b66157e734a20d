package com.priravik.priravik.api

import E9.L_2
import E9.M_2
import V3.a_2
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
    suspend fun invoke(s: L_2): Pair<SuccessMessageResponse?, HttpStatusCode>? {
        // Repeats the request with a fresh captcha token while the server keeps asking for one
        while (true) {
            // Checked before each round; false ends the loop with null instead of a result.
            if (!M_2.h(s)) return null
            val type = api.captchaManager.getToken()
            // A blank or missing token throws with the status of the first response, not of any
            // repeat.
            if (type.isNullOrBlank()) throw BadResponseException(url, response.status)
            builder.header("X-Captcha-Token", type)
            val call = HttpStatement(builder, api.httpClient).execute()
            // An unreadable body counts as blank, giving a null payload with the real status.
            val body = try {
                call.bodyAsText()
            } catch (e: Throwable) {
                ""
            }
            val res = if (body.isBlank()) null else try {
                val json = api.gsonWrapper.gson().fromJson(body, JsonElement::class.java) ?: JsonNull.INSTANCE
                if (json.isJsonObject) {
                    api.processJsonObject(json.asJsonObject, map, call.headers)
                } else if (json.isJsonArray) {
                    json.asJsonArray.forEach {
                        if (it.isJsonObject) {
                            api.processJsonObject(it.asJsonObject, map, call.headers)
                        }
                    }
                }
                api.gsonWrapper.gson().fromJson<SuccessMessageResponse>(json, object : a_2<SuccessMessageResponse>() {}.d())
            } catch (e: Throwable) {
                aa.a_2.a.c(e)
                null
            }
            val result = res to call.status
            // Repeats only if neither call nor result is an error, captchaRequired is 1 and
            // X-Captcha-Required reads true in any case; a missing header returns.
            if (!api.isErrorResponse(call) && api.settings.getInt("captchaRequired", 0) == 1 && !api.isErrorResult(result) && call.headers["X-Captcha-Required"]?.lowercase() == "true") {
                continue
            }
            return result
        }
    }
}
