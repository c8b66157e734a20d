package com.priravik.priravik.api

import okhttp3.Interceptor
import okhttp3.Response

/** Sends the common client headers (platform, source, device, udid, version, locale...) with each request. */
class HeadersInterceptor(private val paramsProvider: ParamsProvider) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()
        paramsProvider.getHeaders().forEach { (name, value) ->
            if (value.isNotEmpty()) builder.header(name, value)
        }
        return chain.proceed(builder.build())
    }
}
