/*
 * Builds the device-information map for its stamp type from three helpers and the user
 * configuration, all taken from the Metrix component: OS and hardware details, advertising and
 * vendor IDs, a root flag and a nested screen map. OneTimeComputedStamp calls collectStampData
 * lazily through parcelData and reuses the result for each toJson. If no component is registered,
 * a MetrixException propagates and the lazy value stays unset, so a later access tries again.
 */
package ir.metrix.messaging.stamp

import ir.metrix.di.MetrixComponent
import ir.metrix.internal.MetrixException
import ir.metrix.internal.MetrixInternals

/**
 * The data is computed once per process, so the root check and screen info stay as read at first
 * collection.
 */
object DeviceInfoStamp : OneTimeComputedStamp() {
    override val type = ParcelStampType.DEVICE_INFO_STAMP
    /**
     * Sent as the os value, so every device reports this same constant.
     */
    private const val ANDROID = "android"
    /**
     * Reassigned on each collectStampData call and read only within it.
     */
    private lateinit var metrix: MetrixComponent

    /**
     * googleAdvertisingInfo is read separately for androidAdId and limitAdEnabled, and when it is
     * null both keys map to null. Every key is always present, even when its value is null.
     */
    override fun collectStampData(): Map<String, Any?> {
        // Throws before any helper is touched, so no partial map is ever returned.
        metrix = MetrixInternals.getComponent(MetrixComponent::class.java)
                ?: throw MetrixException("Error trying to retrieve Metrix instance in stamp data provider")
        val deviceInfoProvider = metrix.deviceInfoProvider()
        val deviceInfoHelper = metrix.deviceInfoHelper()
        val deviceIdHelper = metrix.deviceIdHelper()
        val config = metrix.userConfiguration()
        // The user configuration decides whether imei, androidId and macAddress are read at all.
        // The advertising and attribution IDs are not gated by it.
        return mapOf(
                "os" to ANDROID,
                "osVersionName" to deviceInfoHelper.oSVersion,
                "osVersion" to deviceInfoHelper.oSVersionCode,
                "deviceLang" to deviceInfoProvider.deviceLanguage,
                "imei" to config.ifDeviceIdCollectionEnabled { deviceInfoProvider.iMEI },
                "androidId" to config.ifDeviceIdCollectionEnabled { deviceIdHelper.androidId },
                "androidAdId" to deviceIdHelper.googleAdvertisingInfo?.advertisingId,
                "limitAdEnabled" to deviceIdHelper.googleAdvertisingInfo?.isLimitAdTrackingEnabled,
                "oaid" to deviceIdHelper.oaidInfo.oaid,
                "limitedOaid" to deviceIdHelper.oaidInfo.isLimitedOaidTracking,
                "facebookAttributionId" to deviceIdHelper.facebookAttributionId,
                "amazonAdvertisingId" to deviceIdHelper.amazonFireAdvertisingId,
                "amazonLimit" to deviceIdHelper.amazonFireLimitAdTracking,
                "model" to deviceInfoHelper.deviceModel,
                "brand" to deviceInfoHelper.deviceBrand,
                "manufacturer" to deviceInfoHelper.deviceManufacturer,
                "board" to deviceInfoProvider.deviceBoard,
                "product" to deviceInfoProvider.deviceProduct,
                "designName" to deviceInfoProvider.deviceDesignName,
                "displayName" to deviceInfoProvider.deviceDisplayName,
                "bootloaderVersion" to deviceInfoProvider.deviceBootloaderVersion,
                "cpuAbi" to deviceInfoHelper.getCpuAbiFromSupportedAbis(),
                "macAddress" to config.ifDeviceIdCollectionEnabled { deviceInfoProvider.macAddress },
                "rooted" to deviceInfoHelper.isRooted,
                "screen" to deviceInfoProvider.getScreenInfo().toMap())
    }
}
