package com.priravik.priravik.api

import android.content.Context
import app.model.City
import com.google.gson.Gson
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Identifies the session: the stored account's phone, authKey and city go with every request as
 * query parameters, unless the request already names them (hello and sign-in send their own).
 */
class AuthInterceptor(context: Context) : Interceptor {

    private val appContext = context.applicationContext ?: context

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val prefs = appContext.getSharedPreferences("priravik_account", Context.MODE_PRIVATE)
        val params = LinkedHashMap<String, String>()
        runCatching { prefs.getString("phone", "") }.getOrNull()?.takeIf { it.isNotBlank() }?.let { params["phone"] = it }
        runCatching { prefs.getString("authKey", "") }.getOrNull()?.takeIf { it.isNotBlank() }?.let { params["authKey"] = it }
        // The account keeps its city as JSON under "city" (AccountPreferences); "cityId" is the older key.
        runCatching { prefs.getString("city", null)?.let { Gson().fromJson(it, City::class.java)?.id } ?: prefs.getInt("cityId", -1) }
            .getOrNull()?.takeIf { it != -1 }?.let { params["city"] = it.toString() }
        if (params.isEmpty()) return chain.proceed(original)
        val url = original.url.newBuilder().apply {
            params.forEach { (name, value) ->
                if (original.url.queryParameter(name) == null) addQueryParameter(name, value)
            }
        }.build()
        return chain.proceed(original.newBuilder().url(url).build())
    }
}
