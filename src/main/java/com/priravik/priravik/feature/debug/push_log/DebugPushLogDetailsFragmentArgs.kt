package com.priravik.priravik.feature.debug.push_log

import android.os.Bundle
import androidx.navigation.NavArgs

data class DebugPushLogDetailsFragmentArgs(
    val data: String = ""
) : NavArgs {

    @Suppress("UNCHECKED_CAST")
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): DebugPushLogDetailsFragmentArgs {
            // Set before any read so parcelled values in the bundle resolve with this class's
            // loader.
            bundle.classLoader = DebugPushLogDetailsFragmentArgs::class.java.classLoader
            val __data : String
            // A missing "data" key falls back to "". A key present with a null value throws, so
            // callers must put a non-null string.
            if (bundle.containsKey("data")) {
                __data = bundle.getString("data") ?: throw IllegalArgumentException("Argument \"data\" is marked as non-null but was passed a null value.")
            } else {
                __data = ""
            }
            return DebugPushLogDetailsFragmentArgs(__data)
        }
    }
}
