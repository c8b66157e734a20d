/*
 * Computes the connection-info stamp once via OneTimeComputedStamp, starting from the network
 * type's name and adding extra fields only for mobile and Wi-Fi connections.
 */
package ir.metrix.messaging.stamp

import ir.metrix.di.MetrixComponent
import ir.metrix.internal.MetrixException
import ir.metrix.internal.MetrixInternals
import ir.metrix.utils.NetworkType

object ConnectionInfoStamp : OneTimeComputedStamp() {
    override val type = ParcelStampType.CONNECTION_INFO_STAMP
    private lateinit var metrix: MetrixComponent

    override fun collectStampData(): Map<String, Any?> {
        metrix = MetrixInternals.getComponent(MetrixComponent::class.java)
                ?: throw MetrixException("Error trying to retrieve Metrix instance in stamp data provider")
        val networkInfoHelper = metrix.networkInfoHelper()
        val networkType = networkInfoHelper.getNetworkType()
        val baseMap = mutableMapOf<String, Any?>("connectionType" to networkType.name)
        // Any type other than Mobile or Wifi leaves only connectionType in the map; Mobile adds
        // seven entries for eight in total, Wifi adds one for two in total.
        when (networkType) {
            is NetworkType.Mobile -> {
                baseMap["networkType"] = networkType.dataNetwork
                // Set to true whenever the type is Mobile, with no separate availability check.
                baseMap["dataAvailability"] = true
                baseMap["networkGeneration"] = networkType.generation
                baseMap["mnc"] = networkType.mnc
                baseMap["mcc"] = networkType.mcc
                baseMap["gsmCid"] = networkType.cid
                baseMap["gsmLac"] = networkType.lac
            }
            is NetworkType.Wifi -> {
                baseMap["wifiRouterBSSId"] = networkType.bssid
            }
        }
        return baseMap
    }
}
