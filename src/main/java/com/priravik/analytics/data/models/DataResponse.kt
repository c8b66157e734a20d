/*
 * Yields a StringValue's text, or an empty string for every other DataResponse.
 */
package com.priravik.analytics.data.models

fun DataResponse.asStringValue(): String = (this as? DataResponse.StringValue)?.run { value } ?: ""
