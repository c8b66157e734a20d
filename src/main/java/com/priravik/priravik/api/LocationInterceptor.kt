package com.priravik.priravik.api

import okhttp3.Interceptor
import okhttp3.Response

/** Adds the last known location (latitude, longitude, radius) and the request time (rt) as query parameters. */
class LocationInterceptor(private val paramsProvider: ParamsProvider) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val params = paramsProvider.getLocationParams()
        if (params.isEmpty()) return chain.proceed(original)
        val url = original.url.newBuilder().apply {
            params.forEach { (name, value) ->
                // rt and the coordinates may be null despite the declared type.
                val text: String? = value
                if (text != null && original.url.queryParameter(name) == null) addQueryParameter(name, text)
            }
        }.build()
        return chain.proceed(original.newBuilder().url(url).build())
    }
}
