/*
 * Collects the radio surroundings used for geolocation: the access points from the last Wi-Fi scan
 * and the mobile cells the telephony service reports, each mapped to the analytics data types.
 * Both public readers first check that fine or coarse location is granted. If it is not, they
 * return an empty list, so a missing permission never reaches the caller as an exception. Errors
 * thrown by the system services are also turned into an empty list.
 */
package app.geo

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.telephony.CellInfo
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoWcdma
import android.telephony.TelephonyManager
import com.priravik.analytics.data.entity.data.GeoMobileCellData
import com.priravik.analytics.data.entity.data.GeoWiFiData

/** Reads the last Wi-Fi scan and the visible mobile cells; empty without location permission. */
object GeoScanner {

    /**
     * Either grant is enough; fine location is not required when coarse location is held.
     */
    private fun hasLocationPermission(context: Context): Boolean =
        context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    @SuppressLint("MissingPermission")
    fun getWifiScans(context: Context): List<GeoWiFiData> {
        if (!hasLocationPermission(context)) return emptyList()
        // The application context's Wi-Fi service is used; if the service is missing, the result
        // is an empty list rather than a failure.
        val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return emptyList()
        // No scan is started here, so the list is whatever the system scanned last, and it may be
        // old.
        return runCatching {
            wifi.scanResults.orEmpty().map {
                @Suppress("DEPRECATION")
                GeoWiFiData(bssid = it.BSSID, ssid = it.SSID, level = it.level, frequency = it.frequency)
            }
        }.getOrDefault(emptyList())
    }

    @SuppressLint("MissingPermission")
    fun getCellInfo(context: Context): List<GeoMobileCellData> {
        if (!hasLocationPermission(context)) return emptyList()
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return emptyList()
        // Cells of any type other than LTE, GSM or WCDMA are dropped by toCell, so the list can be
        // shorter than the system's.
        return runCatching { tm.allCellInfo.orEmpty().mapNotNull { toCell(it) } }.getOrDefault(emptyList())
    }

    /**
     * The area field takes the LTE tracking area code or the GSM/WCDMA location area code. The
     * cell id is widened to Long so all three types fit the same field.
     */
    @Suppress("DEPRECATION")
    private fun toCell(info: CellInfo): GeoMobileCellData? = when (info) {
        is CellInfoLte -> GeoMobileCellData(
            "lte", info.cellIdentity.mcc, info.cellIdentity.mnc, info.cellIdentity.tac,
            info.cellIdentity.ci.toLong(), info.cellSignalStrength.dbm, info.isRegistered
        )
        is CellInfoGsm -> GeoMobileCellData(
            "gsm", info.cellIdentity.mcc, info.cellIdentity.mnc, info.cellIdentity.lac,
            info.cellIdentity.cid.toLong(), info.cellSignalStrength.dbm, info.isRegistered
        )
        is CellInfoWcdma -> GeoMobileCellData(
            "wcdma", info.cellIdentity.mcc, info.cellIdentity.mnc, info.cellIdentity.lac,
            info.cellIdentity.cid.toLong(), info.cellSignalStrength.dbm, info.isRegistered
        )
        else -> null
    }
}
