package com.priravik.priravik.feature.debug

import com.google.gson.Gson

/** Values a debug setting replaces: the setting holds the replacement as JSON. */
object DebugOverride {
    /** The value read from [json] as [type], or null when there is no valid override. */
    fun <T> overrideValue(value: T?, type: Class<T>, json: String?): T? {
        if (json.isNullOrBlank()) return null
        return runCatching { Gson().fromJson(json, type) }.getOrNull()
    }
}
