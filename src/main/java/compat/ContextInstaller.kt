package compat

import android.content.Context
import com.google.android.play.core.splitcompat.SplitCompat

/** Makes the code and resources of installed feature modules reachable from a screen's context. */
object ContextInstaller {
    @JvmStatic
    fun install(context: Context) {
        runCatching { SplitCompat.installActivity(context) }
    }
}
