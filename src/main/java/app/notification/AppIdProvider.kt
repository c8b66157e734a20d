package app.notification

import android.content.Context
import android.telephony.TelephonyManager
import debug.DebugFlags
import debug.DebugManager
import java.util.UUID

/** The ids the app reports about this device: its id, this install's id and the network's MCC. */
class AppIdProvider(private val context: Context, private val debugManager: DebugManager?) {

    /** The device id (the debug override when set). */
    val appId: String
        get() = UiUtils.getDeviceId(context, debugManager).orEmpty()

    @JvmName("readAppId") fun getAppId(): String = appId

    /** A random id made on first use and kept for the life of the install. */
    fun getInstallId(): String? {
        val prefs = context.getSharedPreferences("priravik", Context.MODE_PRIVATE)
        prefs.getString(KEY_INSTALL_ID, null)?.let { return it }
        return UUID.randomUUID().toString().also { prefs.edit().putString(KEY_INSTALL_ID, it).apply() }
    }

    /** The mobile country code of the current network (or SIM); the debug override when set. */
    val mcc: String?
        get() {
            if (debugManager?.read(DebugFlags.MccEnabled) == true) {
                debugManager.read(DebugFlags.Mcc)?.takeIf { it.isNotBlank() }?.let { return it }
            }
            val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return null
            val operator = telephony.networkOperator?.takeIf { it.length >= 3 }
                ?: telephony.simOperator?.takeIf { it.length >= 3 }
            return operator?.substring(0, 3)
        }

    @JvmName("mccValue") fun getMcc(): String? = mcc

    fun readMcc(): String? = mcc

    private companion object {
        const val KEY_INSTALL_ID = "install_id"
    }
}
