/*
 * Source of device settings, request headers and location query parameters for API calls.
 */
package com.priravik.priravik.api

import settings.ApplicationSettings

interface ParamsProvider {
    suspend fun applicationSettings(): ApplicationSettings
    fun getHeaders(): Map<String, String>
    fun getLocationParams(): Map<String, String>
}
