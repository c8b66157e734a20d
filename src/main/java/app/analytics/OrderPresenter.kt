/*
 * Turns order-screen callbacks into events on AnalyticsSink, and most events carry the order uid
 * from GetOrderUidUseCase and the screen name. Some callbacks only record state that later events
 * read. setLoading and showProgress set manualMode, which showOrder reports as "method" and then
 * clears. showCalculation stores the price reply and clears count. showRoute stores routePoints,
 * which showCount and clickJointTripsButton read for city ids. onAddressChanged and
 * highlightPosition raise routeChanged, so showRoute reports even an unchanged route. showRoute
 * also keeps the last reported origin and destination so that repeats of the same place send
 * nothing.
 */
package app.analytics

import analytics.AnalyticsSink
import analytics.EventParams
import analytics.LoginTracker
import analytics.RideInfoExtractor
import android.content.Context
import android.view.View
import app.ext.safeLet
import app.model.DriverAddress
import app.model.Order2
import app.model.RoutePoint
import app.model.ScreenState
import app.model.TariffCategory
import app.trip.usecase.GetOrderUidUseCase
import com.priravik.base.R
import com.priravik.priravik.struct.CalculateResponse
import java.util.Date
import kotlin.math.ceil

class OrderPresenter(
    private val analytics: AnalyticsSink,
    private val filter: LoginTracker,
    private val getOrderUidUseCase: GetOrderUidUseCase
) : OrderScreenView {

    /**
     * Sent as "screen" by most events. showRoute takes its own parameter of the same name, which
     * hides this field there.
     */
    private val screenName = "OrderFragment"

    /**
     * True from setLoading(true) until the next showOrder or showProgress. showOrder reports it as
     * "button" and otherwise as "auto".
     */
    private var manualMode: Boolean = false
    /**
     * Text from the previous onTextChanged call, kept to detect the first character typed into an
     * empty field.
     */
    private var lastText: String = ""
    private var isFirstText: Boolean = true
    /**
     * Last calculation reply. showOrder takes its price and currency for the revenue parameters.
     */
    private var calculateResult: CalculateResponse? = null
    /**
     * Last value from showCount, cleared by showCalculation. clickJointTripsButton falls back to
     * it when it is called with null.
     */
    private var count: Int? = null
    /**
     * Route kept by the last showRoute that got past the unchanged check. Entries 0 and 1 give
     * cityFrom and cityTo.
     */
    private var routePoints: List<RoutePoint?>? = null
    /**
     * Set by onAddressChanged and highlightPosition and cleared at the end of showRoute. While it
     * is set, showRoute reports an unchanged route and sends an empty accuracy.
     */
    private var routeChanged: Boolean = false
    /**
     * Last origin reported by showRoute. A new origin is reported only when it is not the same
     * place as this one.
     */
    private var previousFromPoint: RoutePoint? = null
    /**
     * Last destination reported by showRoute, used the same way for sWhereOk.
     */
    private var previousToPoint: RoutePoint? = null

    /**
     * Sends the same "sTimeNo" event that setDate(null) sends.
     */
    override fun onBackPressed() {
        analytics.trackEventParam("sTimeNo", "uid", getOrderUidUseCase())
    }

    override fun onCancel() {
        analytics.trackEventParam("cOrder", "uid", getOrderUidUseCase())
    }

    override fun onReset() {
        analytics.trackEventWithParams("sShiftMarks", mapOf(
            "screen" to screenName,
            "uid" to getOrderUidUseCase()
        ))
    }

    override fun onDismiss() {
        analytics.trackEventWithParams("sDelMark", mapOf(
            "screen" to screenName,
            "uid" to getOrderUidUseCase()
        ))
    }

    /**
     * Sends a fixed "desc" of "0" and no uid, as onClose does.
     */
    override fun onConfirm() {
        analytics.trackEventWithParams("wBlkRegionBigBtn", mapOf("desc" to "0"))
    }

    override fun onClose() {
        analytics.trackEventWithParams("bBlkRegionBigCall", mapOf("desc" to "0"))
    }

    /**
     * Only the item at index 0 is tracked, and other indices send nothing.
     */
    override fun onItemSelected(index: Int) {
        if (index == 0) {
            analytics.trackEventParam("cBrariTixScreenOpen", "uid", getOrderUidUseCase())
        }
    }

    override fun onItemRemoved(index: Int) {
        if (index == 0) {
            analytics.trackEventParam("sClearBrariTixMain", "uid", getOrderUidUseCase())
        }
    }

    override fun onTextChanged(text: String) {
        // Fires only when an empty field gets exactly one character. Going from "" to "a" fires,
        // but pasting "ab" into an empty field does not. Clearing the field back to "" lets the
        // next single character fire again.
        if (lastText.isEmpty() && text.length == 1) {
            analytics.trackEventWithParams("cPointMain", mapOf(
                "screen" to screenName,
                "uid" to getOrderUidUseCase()
            ))
        }
        lastText = text
    }

    override fun onRetry() {
        analytics.trackEventWithParams("bPayLogin", mapOf(
            "uid" to getOrderUidUseCase()
        ))
    }

    override fun onRefresh() {
        analytics.trackEventWithParams("cDeliver", mapOf(
            "screen" to screenName,
            "uid" to getOrderUidUseCase()
        ))
    }

    /**
     * Ignores position and address and only marks the route as edited, so the next showRoute
     * reports even if the points match.
     */
    override fun onAddressChanged(position: Int, address: RoutePoint?) {
        routeChanged = true
    }

    override fun onStop() {
        analytics.trackEventWithParams("bTime", mapOf(
            "screen" to screenName,
            "uid" to getOrderUidUseCase()
        ))
    }

    /**
     * The reason is sent as decimal text. showOrderCheckResult also feeds its state codes through
     * here.
     */
    override fun onError(reason: Int) {
        analytics.trackEventWithParams("sOrderError", mapOf(
            "reason" to reason.toString(),
            "uid" to getOrderUidUseCase()
        ))
    }

    override fun onTariffSelected(tariffClassId: String) {
        analytics.trackEventWithParams("bTariff", mapOf(
            "screen" to screenName,
            "idTariff" to tariffClassId,
            "uid" to getOrderUidUseCase()
        ))
    }

    /**
     * A set date sends "sTimePre" and a null date sends "sTimeNo".
     */
    override fun setDate(date: Date?) {
        if (date != null) {
            analytics.trackEventParam("sTimePre", "uid", getOrderUidUseCase())
        } else {
            analytics.trackEventParam("sTimeNo", "uid", getOrderUidUseCase())
        }
    }

    override fun onStart() {
        analytics.trackEventParam("bOrderLogin", "uid", getOrderUidUseCase())
    }

    override fun clickJointTripsButton(count: Int?) {
        // An explicit count wins over the stored one, and if both are null the count pair is null.
        // City ids come from the first two stored route points, converted with toInt() and sent as
        // text.
        analytics.trackEventWithParams("bGDriveBtn", EventParams.withParams(LinkedHashMap<String, String>(),
            if (count != null) "count" to count.toString() else this.count?.let { "count" to it.toString() },
            routePoints?.getOrNull(0)?.cityId?.let { "cityFrom" to it.toInt().toString() },
            routePoints?.getOrNull(1)?.cityId?.let { "cityTo" to it.toInt().toString() }
        ))
    }

    override fun showPrice(context: Context, price: String?, isVisible: Boolean) {
        // When price is null the status pair is null. A visible price equal to the mdash string
        // gives "3" and another visible price gives "1". A hidden price gives "2", so price "500"
        // with isVisible false sends "2".
        analytics.trackEventWithParams("cPriceOrderTab", EventParams.withParams(LinkedHashMap<String, String>(),
            if (price != null) "status" to (if (isVisible) { if (price == context.getString(R.string.mdash)) "3" else "1" } else "2") else null,
            "uid" to getOrderUidUseCase()
        ))
    }

    /**
     * Sends "bPay" with the screen and uid.
     */
    override fun hideProgress() {
        analytics.trackEventWithParams("bPay", mapOf(
            "screen" to screenName,
            "uid" to getOrderUidUseCase()
        ))
    }

    override fun showOrder(contentView: View?, order: Order2?, tariffs: List<TariffCategory>?) {
        // Any Throwable thrown while building or sending these events is dropped, so one bad field
        // loses every order event.
        try {
            order?.let {
                val paymentMethod = it.paymentMethod?.code
                val options = RideInfoExtractor.getOptionsFlag(it)
                val comment = RideInfoExtractor.getCommentFlag(it)
                val tariffIds = RideInfoExtractor.getTariffIds(it)
                val isRevenue = filter.isLastPointUser(it.routePoints)

                // Option and comment flags of -1, an empty tariff list and a null id all turn
                // their pairs into null. "marks" is the number of route points minus one, so 3
                // points send "2". "up" is "1" only when the valid option ids contain the version
                // code.
                analytics.trackEventWithParams("bOrder", EventParams.withParams(LinkedHashMap<String, String>(),
                    "uid" to it.guid,
                    "p" to paymentMethod,
                    "op" to options.takeIf { options != -1 }?.toString(),
                    "com" to comment.takeIf { comment != -1 }?.toString(),
                    "t" to tariffIds.takeIf { tariffIds.isNotEmpty() }?.joinToString(","),
                    "up" to (if (RideInfoExtractor.getValidOptionIds(it).contains(RideInfoExtractor.getVersionCode())) "1" else null),
                    "marks" to (it.routePoints.size - 1).toString(),
                    "reforgid" to it.referralOrganizationId,
                    "method" to if (manualMode) "button" else "auto",
                    if (isRevenue) "REVENUE" to calculateResult?.price else null,
                    if (isRevenue) "CURRENCY" to (calculateResult?.currencyCode ?: "RUB") else null,
                    if (it.id != null) "o_id" to it.id.toString() else null
                ))

                // Sends "bDeliveryOrder" when any of the order's tariff ids matches a class id in
                // the DELIVERY category. The "it" inside this block is the order again.
                tariffs?.find { it.code == "DELIVERY" }?.tariffs?.let { deliveryTariffs ->
                    if (deliveryTariffs.any { tariffIds.contains(it.getClassId()) }) {
                        analytics.trackEventParam("bDeliveryOrder", "uid", it.guid)
                    }
                }

                // Only the first DAILY_ESSENTIAL tariff that matches one of the order's tariff ids
                // is checked. Code "Massage" wins over the cleaning check, and any other tariff
                // sends nothing.
                tariffs?.find { it.code == "DAILY_ESSENTIAL" }?.tariffs?.firstOrNull { tariffIds.contains(it.getClassId()) }?.let { tariff ->
                    if (tariff.getCode() == "Massage") {
                        analytics.trackEvent("bOrderMassage")
                    } else if (tariff.isCleaning()) {
                        analytics.trackEvent("bOrderCleaning")
                    }
                }
            }
        } catch (e: Throwable) { }
        // Runs after the try, so manual mode ends even when the block above threw.
        manualMode = false
    }

    override fun setLoading(value: Boolean) {
        manualMode = value
    }

    /**
     * A new calculation drops the stored count, so clickJointTripsButton cannot fall back to a
     * count from an earlier calculation.
     */
    override fun showCalculation(calculateResponse: CalculateResponse?) {
        count = null
        calculateResult = calculateResponse
    }

    override fun showCount(count: Int) {
        // Stored before sending, so a later clickJointTripsButton(null) can reuse it.
        this.count = count
        analytics.trackEventWithParams("wGDriveBtn", EventParams.withParams(LinkedHashMap<String, String>(),
            "count" to count.toString(),
            routePoints?.getOrNull(0)?.cityId?.let { "cityFrom" to it.toInt().toString() },
            routePoints?.getOrNull(1)?.cityId?.let { "cityTo" to it.toInt().toString() }
        ))
    }

    override fun showOrderCheckResult(orderCheckResult: ScreenState?) {
        // A null state sends nothing. Each listed subtype maps to a reason from 100 to 115, so
        // Error sends sOrderError with reason "112". Hidden maps to null and sends nothing, and
        // any other subtype sends -1.
        orderCheckResult?.let {
            when (it) {
                is ScreenState.Empty -> 108
                is ScreenState.Loading -> 114
                is ScreenState.Caption -> 100
                is ScreenState.Error -> 112
                is ScreenState.Description -> 113
                is ScreenState.Hint -> 110
                is ScreenState.Label -> 107
                is ScreenState.Notice -> 103
                is ScreenState.Idle -> 105
                is ScreenState.Message -> 109
                is ScreenState.Options2 -> 111
                is ScreenState.IndexedText -> 115
                is ScreenState.PlainText -> 101
                is ScreenState.Position -> 106
                is ScreenState.Banner -> 104
                is ScreenState.CountrySelection -> 102
                is ScreenState.Hidden -> null
                else -> -1
            }?.let {
                onError(it)
            }
        }
    }

    override fun showRoute(route: List<RoutePoint>, serviceRoutePoints: Map<Int, DriverAddress?>?, screenName: String) {
        val previousRoute = routePoints
        // Points are compared one by one only when a route was stored before and the sizes match.
        // Otherwise the route counts as new and goes straight to reporting.
        if (previousRoute != null && previousRoute.size == route.size) {
            var changed = false
            try {
                for (index in route.indices) {
                    val point = route[index]
                    val previousPoint = routePoints?.get(index)
                    // A pair differs when only one side is null or when isSamePlace returns false,
                    // and the first difference ends the scan.
                    if ((point == null && previousPoint != null) ||
                        (point != null && previousPoint == null) ||
                        (point != null && !point.isSamePlace(previousPoint))
                    ) {
                        changed = true
                        break
                    }
                }
            } catch (e: Throwable) { }
            // Same route without a manual edit: nothing to report
            if (!changed && !routeChanged) {
                routeChanged = false
                // Returning here leaves routePoints holding the earlier list.
                return
            }
        }

        if (route.isNotEmpty()) {
            // An origin is reported only when it is present and isSamePlace on the last reported
            // origin returns false.
            if (route[0] != null && route[0]?.isSamePlace(previousFromPoint) == false) {
                // The distance between the old and new origin is rounded up to a whole number.
                // When it is null, "dict" is sent empty.
                val distance = safeLet(previousFromPoint?.location, route[0]?.location) { lastLoc, newLoc ->
                    ceil(lastLoc.distanceTo(newLoc)).toInt().toString()
                }
                // Recorded before sending, so a later call with the same origin sends nothing.
                previousFromPoint = route[0]
                // "sa" is "1" only for Suggested addresses. "fa" is "1" or empty, and accuracy is
                // sent only when the route was not marked as edited.
                analytics.trackEventWithParams("sWhenceOk", mapOf(
                    "sa" to (if (route[0]?.status == RoutePoint.AddressRequestStatus.Suggested) "1" else "0"),
                    "name" to (route[0]?.displayName(-1) ?: ""),
                    "fa" to (if (route[0]?.favorite != null) "1" else ""),
                    "dict" to (distance ?: ""),
                    "accuracy" to (if (!routeChanged) { route[0]?.location?.accuracy?.toString() ?: "" } else ""),
                    "screen" to screenName,
                    "request_id" to (route[0]?.requestId ?: ""),
                    "uid" to getOrderUidUseCase()
                ))
            }
            // With a real second point, a destination is reported only when it differs from the
            // last one reported.
            if (route.size > 1 && route[1] != null) {
                if (route[1]?.isSamePlace(previousToPoint) == false) {
                    previousToPoint = route[1]
                    analytics.trackEventWithParams("sWhereOk", mapOf(
                        "name" to (route[1]?.displayName(-1) ?: ""),
                        "screen" to screenName,
                        "request_id" to (route[1]?.requestId ?: ""),
                        "uid" to getOrderUidUseCase()
                    ))
                }
            } else if (serviceRoutePoints?.get(1) != null) {
                // The fallback takes the title of service route point 1. It has no request_id and
                // no check for a repeat, so it sends on every call that reaches it.
                analytics.trackEventWithParams("sWhereOk", mapOf(
                    "name" to (serviceRoutePoints[1]?.title ?: ""),
                    "screen" to screenName,
                    "uid" to getOrderUidUseCase()
                ))
            }
        }
        // A copy of the route is stored for the next comparison and for the city ids, and the edit
        // mark is cleared.
        routePoints = route.toMutableList()
        routeChanged = false
    }

    override fun showPoints(points: List<RoutePoint>, position: Int) {
        // The last-position check comes first, so position 2 of 3 points sends "bAddAddress". With
        // two points, position 1 sends "bWhere", and any other position sends nothing.
        if (points.size > 2 && position == points.size - 1) {
            analytics.trackEventWithParams("bAddAddress", mapOf(
                "uid" to getOrderUidUseCase(),
                "screen" to screenName
            ))
        } else if (position == 0) {
            analytics.trackEventWithParams("bWhence", mapOf(
                "uid" to getOrderUidUseCase(),
                "screen" to screenName
            ))
        } else if (position == 1) {
            analytics.trackEventWithParams("bWhere", mapOf(
                "uid" to getOrderUidUseCase(),
                "screen" to screenName
            ))
        }
    }

    /**
     * Marks the route as edited, the same as onAddressChanged.
     */
    override fun highlightPosition(position: Int) {
        routeChanged = true
    }

    /**
     * Ends manual mode, so the next showOrder reports "auto" unless setLoading(true) comes first.
     */
    override fun showProgress() {
        manualMode = false
    }
}
