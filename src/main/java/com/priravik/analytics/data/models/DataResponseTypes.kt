package com.priravik.analytics.data.models

/** A value the analytics backend returns for a key. */
sealed class DataResponse {
    data class StringValue(val value: String) : DataResponse()

    object Empty : DataResponse()
}
