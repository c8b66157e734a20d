/*
 * Outcome of one HTTP call: none yet, a response with elapsed milliseconds, or the thrown error.
 */
package com.priravik.priravik.api

import okhttp3.Request
import okhttp3.Response

sealed class ApiResult {
    object Idle : ApiResult()
    data class Success(val request: Request, val response: Response, val timeMillis: Long) : ApiResult()
    data class Failed(val request: Request, val error: Throwable) : ApiResult()
}
