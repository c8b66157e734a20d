/*
 * Builds a USER_INFO event from the debug info, city id, phone id, VPN state, MCC, language,
 * network type, operator, GPS state and test-group flag, then sends it to the AnalyticsSink. The
 * last reported user and phone id are cached, so a repeat call with the same phone id and city id
 * sends nothing.
 */
package app.analytics

import android.content.Context
import android.telephony.TelephonyManager
import app.model.User
import analytics.AnalyticsSink
import analytics.RideInfoExtractor
import debug.DebugManager
import app.notification.AppIdProvider
import app.notification.LanguageHandler
import app.notification.UiUtils

class UserInfoReporterImpl(private val analytics: AnalyticsSink, private val debugManager: DebugManager) :
    UserInfoReporter {
    private var lastUser: User? = null
    private var lastPhoneId: Long? = null

    override fun reportUserInfo(context: Context, user: User?, idPhone: Long?, isTestGroup: Boolean?) {
        // Only the city id is compared, so changes elsewhere in the user do not trigger a report.
        // A first call with a null user and a null phone id is also skipped, because both caches
        // start as null.
        if (idPhone == lastPhoneId && user?.location?.id == lastUser?.location?.id) {
            return
        }

        lastUser = user
        lastPhoneId = idPhone

        val data = linkedMapOf<String, String>()

        val info = UiUtils.getDebugInfo(context, debugManager)
        val infoString = info?.toString()
        if (!infoString.isNullOrEmpty()) {
            data["user"] = infoString
        }

        // id_base is the city id when it is positive and "0" otherwise; for example, city id -1 or
        // a missing location gives "0".
        var id: Long = 0
        user?.location?.id?.let { cityId ->
            if (cityId > 0) {
                id = cityId.toLong()
            }
        }

        data["id_base"] = "$id"
        data["id_phone"] = idPhone?.toString() ?: ""
        data["vpn"] = if (UiUtils.isVpnActive(context)) "1" else "0"
        data["mcc"] = AppIdProvider(context, debugManager).getMcc() ?: ""
        data["lang_locale"] = LanguageHandler.getInstance().selectedLanguage?.langLocale ?: ""
        data["net_type"] = RideInfoExtractor.getNetworkType(context) ?: ""

        // Like "user", net_name is left out of the map, not sent empty, when the value is
        // unavailable.
        val operatorName = (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)
                ?.networkOperatorName
        if (!operatorName.isNullOrEmpty()) {
            data["net_name"] = operatorName
        }

        data["gps"] = if (UiUtils.isLocationEnabled(context, debugManager)) "1" else "0"
        data["employee"] = if (isTestGroup == true) "1" else "0"

        analytics.trackEventWithParams("USER_INFO", data)
    }
}
