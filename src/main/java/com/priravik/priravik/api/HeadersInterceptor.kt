package com.priravik.priravik.api

import okhttp3.Interceptor
import okhttp3.Response

/** Sends the common client headers (platform, source, device, udid, version, locale...) with each request. */
class HeadersInterceptor(private val paramsProvider: ParamsProvider) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()
        paramsProvider.getHeaders().forEach { (name, value) ->
            // Values come from platform maps and may be null despite the declared type.
            val text: String? = value
            if (!text.isNullOrEmpty()) builder.header(name, text)
        }
        return chain.proceed(builder.build())
    }
}
