package com.priravik.tools

import android.os.Build
import java.util.Locale

/** Tells Xiaomi's MIUI and Huawei's EMUI apart, whose status bars need the light-icons flag. */
object MiUiHelper {

    fun isMiUi(): Boolean = Build.MANUFACTURER.orEmpty().lowercase(Locale.ROOT) == "xiaomi"

    fun isEmUi(): Boolean = Build.MANUFACTURER.orEmpty().lowercase(Locale.ROOT).let { it == "huawei" || it == "honor" }
}
