package com.priravik.priravik.api

import logging.Logger
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Records each network call's method, path, status, size and duration. Firebase Performance is not
 * part of this build, so the metrics go to the log.
 */
class FirebasePerformanceInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val start = System.nanoTime()
        val response = chain.proceed(request)
        val tookMs = (System.nanoTime() - start) / 1_000_000
        Logger.debug(
            "%s %s -> %d (%d bytes) in %d ms",
            request.method, request.url.encodedPath, response.code, response.body?.contentLength() ?: -1L, tookMs
        )
        return response
    }
}
