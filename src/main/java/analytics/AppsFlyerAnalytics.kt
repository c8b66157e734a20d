/*
 * Sends a fixed subset of analytics events to AppsFlyer, and only while AppConfig holds a
 * non-empty AppsFlyer key. The AppsFlyer instance is fetched once at construction. Every tracking
 * call checks the key again and then filters the event by name. A USER_INFO event sets AppsFlyer's
 * additional data and customer id. Any other allowed event has its params mapped into an attribute
 * map and is logged. trackEvent and trackEventParam both pass through trackEventWithParams.
 */
package analytics

import android.content.Context
import app.notification.UiUtils
import com.appsflyer.AppsFlyerLib
import config.AppConfig
import debug.DebugManager
import java.util.UUID

class AppsFlyerAnalytics(
    private val context: Context,
    private val debugManager: DebugManager
) : AnalyticsSink {
    private var appsFlyer: AppsFlyerLib? = null

    init {
        // AppsFlyer is used only when a key is configured
        if (AppConfig.getInstance().appsFlyerKey.isNotEmpty()) {
            // runCatching turns a failing getInstance into null, so every later call through the
            // safe-call operator then does nothing.
            appsFlyer = runCatching { AppsFlyerLib.getInstance() }.getOrNull()
        }
    }

    /**
     * Names must match exactly and are case-sensitive. sOrderCancel passes unless its "id" param
     * is exactly "100", so a null map or a missing id still lets it through.
     */
    private fun isAllowedEvent(name: String, params: Map<String, String>?): Boolean {
        // Only these events are sent to AppsFlyer
        return when (name) {
            "sTimePre",
            "bWhence",
            "bWhere",
            "bTime",
            "bCode",
            "sLoginReady",
            "sWhenceOk",
            "sWhereOk",
            "sPayment",
            "bOrder",
            "bOrderMassage",
            "bTariff",
            "cTariff",
            "sReCode",
            "bPay",
            "USER_INFO",
            "GDriveSearchOpen",
            "GDriveSearchBtnSearchClk",
            "GDriveOpen",
            "GDriveSearchWhenceClk",
            "GDriveSearchWhereClk",
            "GDriveReservGd",
            "GDriveProceedClk",
            "bGDriveBtn",
            "bGDriveMenuBtn",
            "bDeliveryOrder",
            "session_start_custom",
            "pLoginScreenOpen",
            "first_open_custom",
            "bPromoCodeShare" -> true
            "sOrderCancel" -> params?.get("id") != "100"
            else -> false
        }
    }

    override fun trackEvent(name: String) {
        trackEventWithParams(name, null)
    }

    override fun trackEventWithParams(name: String, params: Map<String, String>?) {
        // AppsFlyer is used only when a key is configured
        if (AppConfig.getInstance().appsFlyerKey.isEmpty() || !isAllowedEvent(name, params)) {
            return
        }

        // USER_INFO params are sent as additional data
        if (params != null) {
            if ("USER_INFO" == name) {
                // The whole USER_INFO map, including the "user" entry itself, becomes additional
                // data before the customer id is chosen.
                val settingsParams = HashMap<String, Any>(params)
                appsFlyer?.setAdditionalData(settingsParams)
                val usr = params["user"]

                if (!usr.isNullOrEmpty()) {
                    appsFlyer?.setCustomerUserId(usr)
                } else if (appsFlyer != null) {
                    // Fall back to the device id, or a random one
                    var deviceId = UiUtils.getDeviceId(context, debugManager)

                    // The random UUID is not stored, so each USER_INFO call without a user or
                    // device id sets a different customer id.
                    if (deviceId == null || deviceId.isEmpty()) {
                        deviceId = UUID.randomUUID().toString()
                    }

                    appsFlyer?.setCustomerUserId(deviceId)
                }
            } else {
                val attrsStat = HashMap<String, Any>()
                for (entry in params.entries) {
                    // Empty values are skipped. For example, {REVENUE=12.9, CURRENCY=USD, x=""}
                    // becomes {af_revenue=12, af_currency=USD}.
                    if (entry.value.isNotEmpty()) {
                        if ("REVENUE" == entry.key) {
                            // af_revenue is sent as an int
                            entry.value.toDoubleOrNull()?.let { attrsStat["af_revenue"] = it.toInt() }
                        } else if ("CURRENCY" == entry.key) {
                            attrsStat["af_currency"] = entry.value
                        } else {
                            attrsStat[entry.key] = entry.value
                        }
                    }
                }
                appsFlyer?.logEvent(context, name, attrsStat)
            }
        } else {
            // An event with null params is still logged, with an empty attribute map.
            appsFlyer?.logEvent(context, name, HashMap<String, Any>())
        }
    }

    override fun trackEventParam(name: String, paramName: String, paramValue: String?) {
        // A null value becomes "", which the attribute loop then skips, so the event is logged
        // without that param.
        trackEventWithParams(name, mapOf(paramName to (paramValue ?: "")))
    }
}
