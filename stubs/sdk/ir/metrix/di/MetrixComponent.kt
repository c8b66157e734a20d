// Stand-in for the Metrix SDK (ir.metrix:metrix, vendored here as ir.metrix): the component whose
// providers the message stamps read. AndroidMetrixComponent fills them from the platform; ids the
// platform can't give here (IMEI, MAC, ad ids, attribution, install referrer) stay null/unavailable.
package ir.metrix.di

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import ir.metrix.utils.NetworkType
import java.io.File
import java.util.Locale

interface MetrixComponent {
    fun attributionManager(): AttributionManager
    fun applicationInfoHelper(): ApplicationInfoHelper
    fun networkInfoHelper(): NetworkInfoHelper
    fun deviceInfoProvider(): DeviceInfoProvider
    fun deviceInfoHelper(): DeviceInfoHelper
    fun deviceIdHelper(): DeviceIdHelper
    fun userConfiguration(): UserConfiguration
    fun geoUtils(): GeoUtils
    fun referrer(): Referrer
}

data class AttributionData(
    val acquisitionSource: String? = null,
    val acquisitionCampaign: String? = null,
    val acquisitionAdSet: String? = null,
    val acquisitionAd: String? = null,
    val trackerToken: String? = null,
    val acquisitionSubId: String? = null
)

class AttributionManager {
    @Volatile
    var data = AttributionData()

    fun getAttributionData(): AttributionData = data
}

data class ApplicationDetails(
    val appVersion: String?,
    val packageName: String?,
    val installationTime: Long?,
    val lastUpdateTime: Long?,
    val installer: String?
)

class ApplicationInfoHelper(private val context: Context) {
    @Suppress("DEPRECATION")
    fun getApplicationVersionCode(): Long? = runCatching {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()
    }.getOrNull()

    @Suppress("DEPRECATION")
    fun getApplicationDetails(): ApplicationDetails? = runCatching {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        ApplicationDetails(
            appVersion = info.versionName,
            packageName = info.packageName,
            installationTime = info.firstInstallTime,
            lastUpdateTime = info.lastUpdateTime,
            installer = runCatching { context.packageManager.getInstallerPackageName(context.packageName) }.getOrNull()
        )
    }.getOrNull()
}

class NetworkInfoHelper(private val context: Context) {
    @SuppressLint("MissingPermission")
    @Suppress("DEPRECATION")
    fun getNetworkType(): NetworkType = runCatching {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return NetworkType.NotConnected
        when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
                val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                NetworkType.Wifi(runCatching { wifi?.connectionInfo?.bssid }.getOrNull())
            }
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                val operator = tm?.networkOperator.orEmpty()
                NetworkType.Mobile(
                    dataNetwork = tm?.networkOperatorName,
                    generation = null,
                    mnc = operator.drop(3).toIntOrNull(),
                    mcc = operator.take(3).toIntOrNull(),
                    cid = null,
                    lac = null
                )
            }
            else -> NetworkType.Unknown
        }
    }.getOrDefault(NetworkType.Unknown)
}

data class ScreenInfo(val width: Int, val height: Int, val density: Int) {
    fun toMap(): Map<String, Any?> = mapOf("width" to width, "height" to height, "density" to density)
}

class DeviceInfoProvider(private val context: Context) {
    val deviceLanguage: String get() = Locale.getDefault().language
    val iMEI: String? get() = null
    val macAddress: String? get() = null
    val deviceBoard: String? get() = Build.BOARD
    val deviceProduct: String? get() = Build.PRODUCT
    val deviceDesignName: String? get() = Build.DEVICE
    val deviceDisplayName: String? get() = Build.DISPLAY
    val deviceBootloaderVersion: String? get() = Build.BOOTLOADER

    fun getScreenInfo(): ScreenInfo {
        val metrics = context.resources.displayMetrics
        return ScreenInfo(metrics.widthPixels, metrics.heightPixels, metrics.densityDpi)
    }
}

class DeviceInfoHelper {
    val oSVersion: String? get() = Build.VERSION.RELEASE
    val oSVersionCode: Int get() = Build.VERSION.SDK_INT
    val deviceModel: String? get() = Build.MODEL
    val deviceBrand: String? get() = Build.BRAND
    val deviceManufacturer: String? get() = Build.MANUFACTURER
    val isRooted: Boolean
        get() = Build.TAGS?.contains("test-keys") == true ||
            listOf("/system/app/Superuser.apk", "/system/xbin/su", "/system/bin/su").any { File(it).exists() }

    fun getCpuAbiFromSupportedAbis(): String? = Build.SUPPORTED_ABIS.firstOrNull()
}

data class AdvertisingInfo(val advertisingId: String?, val isLimitAdTrackingEnabled: Boolean?)

data class OaidInfo(val oaid: String?, val isLimitedOaidTracking: Boolean?)

class DeviceIdHelper(private val context: Context) {
    @get:SuppressLint("HardwareIds")
    val androidId: String?
        get() = runCatching { Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) }.getOrNull()
    val googleAdvertisingInfo: AdvertisingInfo? get() = null
    val oaidInfo: OaidInfo get() = OaidInfo(null, null)
    val facebookAttributionId: String? get() = null
    val amazonFireAdvertisingId: String?
        get() = runCatching { Settings.Secure.getString(context.contentResolver, "advertising_id") }.getOrNull()
    val amazonFireLimitAdTracking: Boolean?
        get() = runCatching { Settings.Secure.getInt(context.contentResolver, "limit_ad_tracking") != 0 }.getOrNull()
}

class UserConfiguration {
    @Volatile
    var deviceIdCollectionEnabled: Boolean = true

    fun <T> ifDeviceIdCollectionEnabled(block: () -> T): T? = if (deviceIdCollectionEnabled) block() else null
}

data class AddressInfo(val countryCode: String?, val adminArea: String?, val locality: String?, val postalCode: String?) {
    fun toMap(): Map<String, Any?> =
        mapOf("countryCode" to countryCode, "adminArea" to adminArea, "locality" to locality, "postalCode" to postalCode)
}

data class LocationInfo(val latitude: Double, val longitude: Double, val addressInfo: AddressInfo?)

class GeoUtils(private val context: Context) {
    @SuppressLint("MissingPermission")
    fun getLocationInfo(): LocationInfo? {
        val granted = context.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (!granted) return null
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        val location: Location = lm.getProviders(true)
            .mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time } ?: return null
        @Suppress("DEPRECATION")
        val address = runCatching {
            Geocoder(context).getFromLocation(location.latitude, location.longitude, 1)?.firstOrNull()
        }.getOrNull()
        return LocationInfo(
            location.latitude,
            location.longitude,
            address?.let { AddressInfo(it.countryCode, it.adminArea, it.locality, it.postalCode) }
        )
    }
}

data class ReferrerData(
    val availability: Boolean,
    val store: String?,
    val installBeginTime: Long?,
    val referralTime: Long?,
    val referrer: String?
)

class Referrer {
    private val byStore = LinkedHashMap<String, ReferrerData>()

    fun update(data: ReferrerData) {
        synchronized(byStore) { byStore[data.store ?: "google_play"] = data }
    }

    fun getReferrerData(): ReferrerData =
        synchronized(byStore) { byStore.values.firstOrNull() } ?: ReferrerData(false, null, null, null, null)

    fun getAllReferrerData(): List<ReferrerData> = synchronized(byStore) { byStore.values.toList() }
}

class AndroidMetrixComponent(context: Context) : MetrixComponent {
    private val app = context.applicationContext ?: context
    private val attribution = AttributionManager()
    private val applicationInfo = ApplicationInfoHelper(app)
    private val networkInfo = NetworkInfoHelper(app)
    private val deviceInfo = DeviceInfoProvider(app)
    private val deviceHelper = DeviceInfoHelper()
    private val deviceIds = DeviceIdHelper(app)
    private val configuration = UserConfiguration()
    private val geo = GeoUtils(app)
    private val referrerStore = Referrer()

    override fun attributionManager() = attribution
    override fun applicationInfoHelper() = applicationInfo
    override fun networkInfoHelper() = networkInfo
    override fun deviceInfoProvider() = deviceInfo
    override fun deviceInfoHelper() = deviceHelper
    override fun deviceIdHelper() = deviceIds
    override fun userConfiguration() = configuration
    override fun geoUtils() = geo
    override fun referrer() = referrerStore
}
