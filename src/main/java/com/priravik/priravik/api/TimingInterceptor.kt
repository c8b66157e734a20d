/*
 * Times each call through the rest of the chain and exposes the latest outcome as a StateFlow that
 * starts at Idle.
 */
package com.priravik.priravik.api

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.Interceptor
import okhttp3.Response

class TimingInterceptor : Interceptor {

    private val mutableState = MutableStateFlow<ApiResult>(ApiResult.Idle)
    val state: StateFlow<ApiResult>
        get() = mutableState.asStateFlow()

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        try {
            val startNs = System.nanoTime()
            val response = chain.proceed(request)
            // Counts only the time until proceed returns, not reading the body afterwards; integer
            // division truncates, so 999,999 ns reports 0 ms.
            val tookMs = (System.nanoTime() - startNs) / 1_000_000
            mutableState.value = ApiResult.Success(request, response, tookMs)
            return response
        }
        catch (e: Throwable) {
            // Records the failure, then rethrows it so the caller still sees the error.
            mutableState.value = ApiResult.Failed(request, e)
            throw e
        }
    }
}
