package com.priravik.priravik.feature.debug.push_log

import android.os.Bundle
import androidx.navigation.NavArgs

/**
 * The arguments of the push log details destination (the "data" argument of the navigation graph).
 */
data class DebugPushLogDetailsFragmentArgs(val data: String) : NavArgs {

    fun toBundle(): Bundle = Bundle().apply { putString("data", data) }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): DebugPushLogDetailsFragmentArgs =
            DebugPushLogDetailsFragmentArgs(bundle.getString("data") ?: "")
    }
}
