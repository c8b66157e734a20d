/*
 * A heuristic check that returns true when any of several Build values matches a known emulator or
 * SDK marker. The context argument is not read.
 */
package com.priravik.tools

import android.content.Context
import android.os.Build

/** Tells an Android emulator from a device by the build's fingerprint, model and hardware. */
object LegacyEmulatorDetector {

    @JvmStatic
    fun isEmulator(context: Context?): Boolean {
        // orEmpty turns a missing Build value into empty text, so each test on it simply fails.
        val fingerprint = Build.FINGERPRINT.orEmpty()
        val hardware = Build.HARDWARE.orEmpty()
        return fingerprint.startsWith("generic") ||
            fingerprint.startsWith("unknown") ||
            fingerprint.contains("emulator") ||
            Build.MODEL.orEmpty().contains("Emulator") ||
            Build.MODEL.orEmpty().contains("Android SDK built for") ||
            Build.MANUFACTURER.orEmpty().contains("Genymotion") ||
            hardware == "goldfish" || hardware == "ranchu" ||
            Build.PRODUCT.orEmpty().let { it.contains("sdk") || it.contains("emulator") || it.contains("simulator") } ||
            (Build.BRAND.orEmpty().startsWith("generic") && Build.DEVICE.orEmpty().startsWith("generic"))
    }
}
