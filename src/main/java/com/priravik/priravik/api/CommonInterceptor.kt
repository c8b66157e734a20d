package com.priravik.priravik.api

import android.content.Context
import android.os.Build
import java.util.Locale
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Names the client to the server: a User-Agent with the app and OS versions, and the language the
 * client reads, each when switched on.
 */
class CommonInterceptor(
    context: Context,
    private val addUserAgent: Boolean,
    private val addLanguage: Boolean
) : Interceptor {

    private val userAgent: String = run {
        val version = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull() ?: "0"
        "Priravik/$version (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()
        if (addUserAgent) builder.header("User-Agent", userAgent)
        if (addLanguage) builder.header("Accept-Language", Locale.getDefault().toLanguageTag())
        return chain.proceed(builder.build())
    }
}
