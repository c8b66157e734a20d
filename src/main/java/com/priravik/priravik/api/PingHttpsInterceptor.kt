/*
 * Forces HTTPS on ping requests unless the HTTPS_PING debug flag is on; all other requests pass
 * through unchanged.
 */
package com.priravik.priravik.api

import debug.DebugFlags
import debug.DebugManager
import okhttp3.Interceptor
import okhttp3.Response

class PingHttpsInterceptor(private val debugManager: DebugManager) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        // A null flag result counts as off; OkHttp always gives at least one path segment, so
        // last() does not throw.
        if (debugManager.isEnabled(DebugFlags.HTTPS_PING) != true && original.url.host.isNotEmpty() &&
            original.url.pathSegments.last() == ActionType.PING.action) {
            val httpsUrl = runCatching { original.url.newBuilder().scheme("https").build() }.getOrElse { original.url }
            val request = original.newBuilder().url(httpsUrl).build()
            return chain.proceed(request)
        } else {
            return chain.proceed(original)
        }
    }
}
