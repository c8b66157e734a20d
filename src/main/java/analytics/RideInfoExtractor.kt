/*
 * Stateless helpers that turn ride, order and tariff models, plus device and intent state, into
 * short strings and integer codes for analytics parameters. buildRideParams combines the
 * ride-level extractors into one map, and a -1 from an extractor means that key is left out.
 * Throughout, an option counts as present only when its value is not null or blank. Ride option
 * lists come either from the tariff services or from a chosen carrier, depending on a UI setting.
 */
package analytics

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.telephony.TelephonyManager
import app.model.Carrier
import app.model.Option
import app.model.Order2
import app.model.Tariff
import app.notification.UiUtils
import app.order.OrderStatus

object RideInfoExtractor {

    /** شناسه‌ی آپشنی که وجودش در آپشن‌های سفر با پارامتر "up" گزارش می‌شود. */
    private var versionCode: Int = 274
    fun getVersionCode(): Int = versionCode

    /* ----------------- اطلاعات عمومی ----------------- */

    fun substringAfterLastDot(screen: String?): String? {
        if (screen == null) return null
        return try {
            // With no dot, lastIndexOf gives -1, so substring(0) returns the whole string;
            // "a.b.Home" gives "Home".
            val idx = screen.lastIndexOf(".")
            screen.substring(idx + 1)
        } catch (e: Throwable) {
            screen
        }
    }

    /**
     * Returns null when the list is null or nothing passes the predicate; otherwise the count is
     * bucketed, e.g. 5 matches fall in 3..9 and give "2", and 100 or more give "5".
     */
    fun <T> bucketCount(values: List<T>?, predicate: (T) -> Boolean = { true }): String? {
        val filtered = values?.filter(predicate)
        if (filtered.isNullOrEmpty()) return null
        val n = filtered.size
        return when (n) {
            in 1..2 -> "1"
            in 3..9 -> "2"
            in 10..29 -> "3"
            in 30..99 -> "4"
            else -> "5"
        }
    }

    /** نوع شبکه */
    fun getNetworkType(context: Context?): String? = try {
        val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        if (cm == null) null else {
            val active = cm.activeNetworkInfo
            // Wi-Fi is reported only for a connected active network; otherwise the device's radio
            // phone type is reported, whether or not mobile data is connected.
            if (active != null && active.isConnected && active.type == ConnectivityManager.TYPE_WIFI) "WIFI" else {
                val phoneType = (context?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?)?.phoneType
                when (phoneType) {
                    null -> null
                    TelephonyManager.PHONE_TYPE_GSM -> "GSM"
                    TelephonyManager.PHONE_TYPE_CDMA -> "CDMA"
                    TelephonyManager.PHONE_TYPE_SIP -> "SIP"
                    else -> "NONE"
                }
            }
        }
    } catch (_: Throwable) { null }

    /** ref org */
    fun getReferrerId(intent: Intent?): String? = try {
        // Lookup order is extras refOrgId, extras client_id, then the data URI's refOrgId and
        // client_id query parameters; the first non-null value wins.
        var refId = intent?.extras?.getString("refOrgId")
        if (refId == null)
            refId = intent?.extras?.getString("client_id")
        if (refId == null)
            refId = intent?.data?.getQueryParameter("refOrgId")
        if (refId == null)
            refId = intent?.data?.getQueryParameter("client_id")
        refId
    } catch (_: Throwable) { null }

    /** ساخت پارامترهای رویداد سفر */
    fun buildRideParams(ride: OrderStatus?, tariff: Tariff?): Map<String, String> {
        val params = HashMap<String, String>()

        // وضعیت سفر
        getRideState(ride).takeIf { it != -1 }?.also {
            EventParams.withParam(params, "st", it.toString())
        }
        // تعداد مسیر
        getStopCount(ride).takeIf { it != -1 }?.also {
            EventParams.withParam(params, "m", it.toString())
        }
        // فلگ یادداشت سفر
        getRideNoteFlag(ride).takeIf { it != -1 }?.also {
            EventParams.withParam(params, "com", it.toString())
        }
        // فلگ آپشن‌های تعرفه
        getTariffOptionsFlag(ride, tariff).takeIf { it != -1 }?.also {
            EventParams.withParam(params, "op", it.toString())
        }
        // وجود آپشن با شناسه‌ی versionCode در آپشن‌های سفر
        if (getVersionCode() in getOptionIdsForRide(ride, tariff))
            EventParams.withParam(params, "up", "1")

        return params
    }

    /* ----------------- استخراج وضعیت سفر ----------------- */

    fun getRideState(ride: OrderStatus?): Int = when {
        ride == null -> -1
        // Gives 0 for a client-cancelled ride and 1 for any other non-null ride.
        ride.isCancelledByClient() -> 0
        else -> 1
    }

    fun getStopCount(ride: OrderStatus?): Int = ride?.getRouteEx()?.size ?: -1

    /* ----------------- استخراج آپشن‌ها ----------------- */

    fun getValidOptionIds(order: Order2?): List<Int> {
        // Keeps the ids of options with a non-blank value, in list order; a null order or options
        // list gives an empty list.
        val ids = ArrayList<Int>()
        order?.options?.forEach { option ->
            if (!option.getValue().isNullOrBlank()) {
                ids.add(option.id)
            }
        }
        return ids
    }

    fun getOptionIdsForRide(ride: OrderStatus?, tariff: Tariff?): List<Int> {
        val list = ArrayList<Int>()
        // A null ride gives an empty list; a null tariff still lets the ride's own options be
        // merged.
        if (ride != null) {
            // آپشن‌ها یا از خود تعرفه یا از حامل انتخاب‌شده‌ی تعرفه خوانده می‌شوند
            val tariffOptions = if (tariff != null) {
                // When carrier options are disabled, the tariff's services are used directly;
                // otherwise options come from the carrier findTariffItem picks for the ride's
                // carrier id.
                if (!UiUtils.isCarrierOptionsEnabled()) tariff.getServices()
                else findTariffItem(
                    tariff,
                    ride.getCarrierId()
                )?.options
            } else null
            val options = UiUtils.mergeOptions(tariffOptions, ride.getRideOptions(), true)
                ?.let { UiUtils.mergeOptions(it, ride.getRideOptions(), true)!! }
            options?.forEach { option ->
                if (!option.getValue().isNullOrBlank())
                    list.add(option.id)
            }
        }
        return list
    }

    /**
     * A null tariff entry maps to -1 through getTariffId, so the result keeps one entry per
     * tariff.
     */
    fun getTariffIds(order: Order2?): List<Int> =
        mutableListOf<Int>().also { out ->
            order?.tariffs?.let { list -> out.addAll(list.map { getTariffId(it) }) }
        }

    private fun getTariffId(tariff: Tariff?): Int = tariff?.getClassId() ?: -1

    private fun findTariffItem(tariff: Tariff?, carrierId: Int): Carrier? {
        val list = tariff?.getCarriers()

        // Fallback order is an exact carrier match when carrierId is not -1, then the entry with
        // isDefault 1, then the first entry; each match is returned through copy().
        if (carrierId != -1) list?.firstOrNull { it.carrierId == carrierId }?.let {
            return it.copy()
        }
        list?.firstOrNull { it.isDefault == 1 }?.let { return it.copy() }
        list?.firstOrNull()?.let { return it.copy() }

        return null
    }

    /** فلگ‌های سفارش و سفر */
    fun getCommentFlag(order: Order2?): Int = when {
        order == null -> -1
        !order.orderComment.isNullOrEmpty() -> 1
        else -> 0
    }

    fun getRideNoteFlag(ride: OrderStatus?): Int = when {
        ride == null -> -1
        // The flag is 0 only when both the rem value and its string form are null or empty.
        ride.getRem().isNullOrEmpty() && ride.getRemString().isNullOrEmpty() -> 0
        else -> 1
    }

    /**
     * A null order passes null on, so classifyOptions returns -1.
     */
    fun getOptionsFlag(order: Order2?): Int =
        order?.options.let(::classifyOptions)

    /**
     * Needs both ride and tariff, and always merges with the tariff services, without the carrier
     * setting used in getOptionIdsForRide.
     */
    fun getTariffOptionsFlag(ride: OrderStatus?, tariff: Tariff?): Int =
        if (ride != null && tariff != null) classifyOptions(
            UiUtils.mergeOptions(tariff.getServices(), ride.getRideOptions(), true)
        )
        else -1

    /**
     * Returns -1 for a null list, 1 if any option has a non-blank value, and 0 otherwise,
     * including for an empty list.
     */
    private fun classifyOptions(options: List<Option>?): Int = when {
        options == null -> -1
        options.any { !it.getValue().isNullOrBlank() } -> 1
        else -> 0
    }
}
