/*
 * Turns main-screen UI callbacks and trip lifecycle callbacks into analytics events sent through
 * AnalyticsSink. Most events are tagged with the uid of the order held in trip, and an empty
 * string is sent when there is no order. Only onOrderCardClick sets trip. Many handlers call
 * hasActiveTrip either to choose between an in-progress event and a closed-order event, or to skip
 * sending. Boolean latches stop some events from repeating. onCancelReason stores a reason that
 * onOrderCreated and onPriceTrackingChanged read. The flag set by onResume lets onTripRefresh send
 * one screen-open event per resume.
 */
package app.analytics

import analytics.AnalyticsSink
import analytics.EventParams
import analytics.LoginTracker
import analytics.RideInfoExtractor
import android.content.Context
import android.content.pm.PackageManager
import app.interactor.TripAction
import app.model.KeyValue
import app.model.Option
import app.model.Tariff
import app.order.DriverPayment
import app.order.OrderStatus
import app.order.PendingDialogData
import app.payment.PaymentMethod
import app.util.PairFactory

/**
 * Latch state lives as long as the instance. addTimeSent, specifyProfileSent, specifyPointSent and
 * ratingSent are never set back to true here, so their events fire at most once per instance.
 * filter is consulted only by onOrderCreated, to decide whether revenue fields are attached.
 */
class OrderAnalyticsTracker(
    private val analytics: AnalyticsSink,
    private val filter: LoginTracker
) : MainScreenAnalytics {

    /**
     * True means the next onSearchText may report. It is cleared on report and set back only by
     * onDismiss, and onDismiss does so only when the recorded name is non-empty. So after a null
     * or empty text is reported, no later text is sent.
     */
    private var dialogStatusReady = true
    /**
     * Each of these latches reads true while its event is still allowed. The handler that sends
     * the event sets the latch to false.
     */
    private var addTimeSent = true
    private var specifyProfileSent = true
    private var orderEditSent = true
    /**
     * Unlike the other once-only latches, this one is re-armed by onPay2DriverChosen whenever the
     * payment has no text.
     */
    private var sberbankButtonSent = true
    private var specifyPointSent = true
    private var ratingSent = true
    /**
     * Set by onCancelReason. Its key goes into the "id" field of onOrderCreated and
     * onPriceTrackingChanged. It is cleared by onCallDriver and by every onOrderCreated call,
     * whatever the outcome.
     */
    private var cancelReason: KeyValue? = null
    /**
     * Holds the text last reported by onSearchText. onDismiss sends it and resets it to empty.
     */
    private var dialogStatusName: String? = ""
    /**
     * Armed by onResume and consumed by onTripRefresh, so at most one unforced refresh event is
     * sent per resume.
     */
    private var refreshPending = false

    /**
     * Read-only from outside. Replacing it changes the uid and the active/closed branch used by
     * every later event.
     */
    var trip: OrderStatus? = null
        private set

    // An order counts as active while it is set and not closed.
    private fun hasActiveTrip(): Boolean {
        // A null trip counts as not active. Handlers with an else branch then send their
        // closed-order variant with uid "".
        val status = trip ?: return false
        return !status.isClosed
    }

    /**
     * Only the first text after construction or after a qualifying onDismiss is sent. Later texts
     * are ignored, even if they differ.
     */
    override fun onSearchText(text: String?) {
        if (dialogStatusReady) {
            dialogStatusReady = false
            dialogStatusName = text
            analytics.trackEventParam("wDialogStatus", "name", text)
        }
    }

    override fun onBannerClick() {
        if (hasActiveTrip()) {
            analytics.trackEventWithParams(
                "bOrderEdit",
                mapOf(PairFactory.create("uid", trip?.uid ?: ""))
            )
        }
    }

    /**
     * Passing null clears the order. Later events then carry uid "" and follow the not-active
     * paths.
     */
    override fun onOrderCardClick(order: OrderStatus?) {
        trip = order
    }

    override fun onDetailsOpen() {
        analytics.trackEventParam("bSbUssd", "uid", trip?.uid ?: "")
    }

    /**
     * Fires at most once per instance, and only while an order is active.
     */
    override fun onMapReady() {
        if (specifyPointSent && hasActiveTrip()) {
            specifyPointSent = false
            analytics.trackEventWithParams(
                "wSpecifyPoint",
                mapOf(PairFactory.create("uid", trip?.uid ?: ""))
            )
        }
    }

    override fun onAutoStartDialog(context: Context, autoStart: Boolean, dialog: PendingDialogData?) {
        // A speed-up dialog opened manually (autoStart false) gives bSpeedUpSearch with type "0".
        // Every other case, including autoStart true with a speed-up dialog or a null dialog,
        // sends a service-dialog event named after the dialog's title. The name is null when there
        // is no dialog.
        if (!autoStart && dialog != null && dialog.type == "SPEED_UP_SEARCH") {
            analytics.trackEventWithParams(
                "bSpeedUpSearch",
                mapOf(
                    PairFactory.create("type", "0"),
                    PairFactory.create("uid", trip?.uid ?: "")
                )
            )
        } else {
            analytics.trackEventWithParams(
                if (autoStart) "wServiceDialogAuto" else "bServiceDialog",
                EventParams.withParams(
                    linkedMapOf(),
                    Pair("name", dialog?.getTitle(context)),
                    Pair("uid", trip?.uid ?: "")
                )
            )
        }
    }

    override fun onDriverLocationChanged(hasDriverLocation: Boolean) {
        if (hasActiveTrip()) {
            val status = trip
            // Tracking the driver is reported when a driver location exists or when the status is
            // anything but "ENTERED". Only "ENTERED" without a location falls through to
            // cMapTrack. For example, status "ENTERED" with hasDriverLocation false gives
            // cMapTrack.
            if (status != null && (hasDriverLocation || "ENTERED" != status.status)) {
                analytics.trackEventParam("cMapDriverTrack", "uid", trip?.uid ?: "")
            } else {
                analytics.trackEventParam("cMapTrack", "uid", trip?.uid ?: "")
            }
        }
    }

    override fun onCallDriver() {
        // Drops any stored cancel reason, so a following onOrderCreated sends a null "id".
        cancelReason = null
    }

    override fun onServicesChanged(
        context: Context,
        dialog: PendingDialogData?,
        oldServices: List<Option>?,
        newServices: List<Option>?
    ) {
        if (dialog != null && hasActiveTrip()) {
            // findLast takes the last matching entry when a list holds the same option id more
            // than once. A null list gives a null option.
            val oldService = oldServices?.findLast { it.id == 274 }
            val newService = newServices?.findLast { it.id == 274 }
            val newAuction = newServices?.findLast { it.id == 594 }
            val speedUp = dialog.type == "SPEED_UP_SEARCH"
            if (speedUp) {
                analytics.trackEventWithParams(
                    "bSpeedUpSearchOk",
                    EventParams.withParams(
                        linkedMapOf(),
                        Pair("add_price", if (oldService?.getValue() != newService?.getValue()) "1" else "0"),
                        Pair("auction", if (newAuction?.getValue() == "1") "1" else "0"),
                        Pair("uid", trip?.uid ?: "")
                    )
                )
            } else {
                // The title may be null, and it is sent as an empty string in that case.
                val title = dialog.getTitle(context)
                analytics.trackEventWithParams(
                    "bServiceDialogOk",
                    mapOf(
                        PairFactory.create("name", title ?: ""),
                        PairFactory.create("uid", trip?.uid ?: "")
                    )
                )
            }
        }
    }

    override fun onRouteShown() {
        if (hasActiveTrip()) {
            analytics.trackEventParam("bAddTimeOk", "uid", trip?.uid ?: "")
        }
    }

    override fun onOffersCountChanged(offers: Int) {
        analytics.trackEventWithParams(
            "bDeclineOffer",
            mapOf(
                PairFactory.create("count_offer", offers.toString()),
                PairFactory.create("uid", trip?.uid ?: "")
            )
        )
    }

    override fun onOrderCreated(success: Boolean, orderId: Long?, offersCount: Int?, isAuctionEnabled: Boolean) {
        if (success) {
            // The revenue and currency pairs are added only when filter.isLastPointUser accepts
            // the trip's routeEx. The currency falls back to "RUB" when the trip has no
            // currencyCode.
            val needRevenue = filter.isLastPointUser(trip?.routeEx)
            val params = LinkedHashMap<String, String>()
            // Entries whose condition fails are null rather than left out: the revenue pairs,
            // o_id, count_offer, and st_auction without an orderId. Some values can also be null,
            // such as id, st and REVENUE. How these nulls are merged into params is up to
            // EventParams.withParams. For example, orderId 42, offersCount null and auction true
            // give o_id "42" and st_auction "1", with no count_offer.
            val values = arrayOf(
                Pair("id", cancelReason?.key),
                Pair("st", trip?.status),
                if (needRevenue) Pair("REVENUE", trip?.price?.toString()) else null,
                if (needRevenue) Pair("CURRENCY", trip?.currencyCode ?: "RUB") else null,
                orderId?.let { Pair("o_id", it.toString()) },
                offersCount?.let { Pair("count_offer", it.toString()) },
                if (orderId != null) Pair("st_auction", if (isAuctionEnabled) "1" else "0") else null,
                Pair("uid", trip?.uid ?: "")
            )
            analytics.trackEventWithParams("sOrderCancel", EventParams.withParams(params, *values))
        }
        // Cleared even when success is false, so a reason never carries over into the next call.
        cancelReason = null
    }

    override fun onAuctionOpen() {
        if (hasActiveTrip()) {
            analytics.trackEventParam("bSpecifyPointNo", "uid", trip?.uid ?: "")
        }
    }

    override fun onPay2DriverChosen(pay2Driver: DriverPayment?) {
        // Elvis binds tighter than <=, so this reads (length ?: 0) <= 0. A null payment, null text
        // or empty text re-arms the latch. Non-empty text sends once per arming. The sequence "x",
        // "x", "", "x" sends two events.
        if (pay2Driver == null || pay2Driver.text?.length ?: 0 <= 0) {
            sberbankButtonSent = true
        } else if (sberbankButtonSent) {
            analytics.trackEventWithParams(
                "wSberbankPaymentButton",
                mapOf(PairFactory.create("uid", trip?.uid ?: ""))
            )
            sberbankButtonSent = false
        }
    }

    override fun onMenuOpen() {
        if (hasActiveTrip()) {
            analytics.trackEventWithParams(
                "bTemplateStarTrack",
                mapOf(PairFactory.create("uid", trip?.uid ?: ""))
            )
        } else {
            analytics.trackEventWithParams(
                "bTemplateStarODetails",
                mapOf(PairFactory.create("uid", trip?.uid ?: ""))
            )
        }
    }

    override fun onPromoClick() {
        if (hasActiveTrip()) {
            analytics.trackEventParam("bCallDriver", "uid", trip?.uid ?: "")
        } else {
            analytics.trackEventParam("bODetailsCallDriver", "uid", trip?.uid ?: "")
        }
    }

    override fun onTooltipChanged(isTooltipVisible: Boolean) {
        analytics.trackEventWithParams(
            "bSpeedUpSearch",
            mapOf(
                PairFactory.create("type", if (isTooltipVisible) "1" else "0"),
                PairFactory.create("uid", trip?.uid ?: "")
            )
        )
    }

    override fun onPriceTrackingChanged(isPriceTrackingEnabled: Boolean, offersCount: Int, isAuctionEnabled: Boolean) {
        // Missing values become empty strings here, so every key is always present.
        val params: MutableMap<String, String> =
            mutableMapOf(
                PairFactory.create("o_id", trip?.orderId?.toString() ?: ""),
                PairFactory.create("st", trip?.status ?: ""),
                PairFactory.create("id", cancelReason?.key ?: ""),
                PairFactory.create("count_offer", offersCount.toString()),
                PairFactory.create("st_auction", if (isAuctionEnabled) "1" else "0"),
                PairFactory.create("uid", trip?.uid ?: "")
            )
        if (isPriceTrackingEnabled) {
            // price and currency are added only when price tracking is on. When trip or its price
            // is null, toString yields the text "null" rather than an empty string.
            params["value"] = trip?.price.toString()
        }
        if (isPriceTrackingEnabled) {
            params["currency"] = trip?.currencyCode ?: "RUB"
        }
        analytics.trackEventWithParams("cOrderCancel", params)
    }

    override fun onSupportClick() {
        if (hasActiveTrip()) {
            analytics.trackEventParam("bChat", "uid", trip?.uid ?: "")
        } else {
            analytics.trackEventParam("bODetailsChat", "uid", trip?.uid ?: "")
        }
    }

    override fun onCancelOrder() {
        analytics.trackEventParam("bSos", "uid", trip?.uid ?: "")
    }

    override fun onFavoritesOpen() {
        analytics.trackEventParam("bSbCopy", "uid", trip?.uid ?: "")
    }

    override fun onOfferListOpen() {
        // This is the only once-only latch that requires the order to be not active. That means a
        // closed order, or no order at all.
        if (ratingSent && !hasActiveTrip()) {
            ratingSent = false
            analytics.trackEventParam("wRating", "uid", trip?.uid ?: "")
        }
    }

    override fun onOrderOffers(orderId: Long?, offersCount: Int?, isAuctionEnabled: Boolean) {
        if (hasActiveTrip()) {
            val params = LinkedHashMap<String, String>()
            // o_id and st_auction are both keyed on orderId being non-null. A null orderId drops
            // the auction flag even when auctions are enabled.
            val values = arrayOf(
                orderId?.let { Pair("o_id", it.toString()) },
                offersCount?.let { Pair("count_offer", it.toString()) },
                orderId?.let { Pair("st_auction", if (isAuctionEnabled) "1" else "0") },
                Pair("uid", trip?.uid ?: "")
            )
            analytics.trackEventWithParams("bOrderCancel", EventParams.withParams(params, *values))
        }
    }

    override fun onRideStart() {
        if (hasActiveTrip()) {
            analytics.trackEventParam("bSpecifyProfileOk", "uid", trip?.uid ?: "")
        }
    }

    override fun onOpen() {
        if (hasActiveTrip()) {
            analytics.trackEventParam("bSpecifyPointOk", "uid", trip?.uid ?: "")
        }
    }

    override fun onPermissionsResult(permissions: Array<String>, grantResults: IntArray, screen: String) {
        analytics.trackEventWithParams(
            "bPermission",
            EventParams.withParams(
                linkedMapOf(),
                Pair("type", if (permissions.isNotEmpty()) permissions[0] else "?"),
                Pair("button", if (grantResults.getOrNull(0) == PackageManager.PERMISSION_GRANTED) "yes" else "no"),
                Pair("name", screen)
            )
        )
    }

    override fun onZoomIn(screen: String, zoom: Float?) {
        analytics.trackEventWithParams(
            "bMapNavigation",
            mapOf(
                PairFactory.create("type", "current"),
                PairFactory.create("name", screen),
                PairFactory.create("zoom", zoom?.toInt().toString()),
                PairFactory.create("uid", trip?.uid ?: "")
            )
        )
    }

    override fun onZoomOut(screen: String, zoom: Float?) {
        analytics.trackEventWithParams(
            "bMapNavigation",
            mapOf(
                PairFactory.create("type", "out"),
                PairFactory.create("name", screen),
                PairFactory.create("zoom", zoom?.toInt().toString()),
                PairFactory.create("uid", trip?.uid ?: "")
            )
        )
    }

    override fun onZoomReset(screen: String, zoom: Float?) {
        analytics.trackEventWithParams(
            "bMapNavigation",
            mapOf(
                PairFactory.create("type", "in"),
                PairFactory.create("name", screen),
                PairFactory.create("zoom", zoom?.toInt().toString()),
                PairFactory.create("uid", trip?.uid ?: "")
            )
        )
    }

    override fun onLikeClick(like: Boolean) {
        if (!hasActiveTrip()) {
            analytics.trackEventParam(if (like) "bGoodOrder" else "bBadOrder", "uid", trip?.uid ?: "")
        }
    }

    override fun onRefresh() {
        if (!hasActiveTrip()) {
            analytics.trackEventParam("bODetailsSupport", "uid", trip?.uid ?: "")
        }
    }

    override fun onZoomChanged(screen: String, zoom: Float?) {
        analytics.trackEventWithParams(
            "bMapNavigation",
            mapOf(
                PairFactory.create("type", "driver"),
                PairFactory.create("name", screen),
                PairFactory.create("zoom", zoom?.toInt().toString()),
                PairFactory.create("uid", trip?.uid ?: "")
            )
        )
    }

    override fun onDismiss() {
        // Runs only when onSearchText recorded a non-empty name. It then clears the name and
        // re-arms onSearchText.
        if (!dialogStatusName.isNullOrEmpty()) {
            analytics.trackEventParam("sDialogStatusOff", "name", dialogStatusName)
            dialogStatusName = ""
            dialogStatusReady = true
        }
    }

    override fun onDialogShown(context: Context, dialog: PendingDialogData?) {
        if (dialog != null && hasActiveTrip()) {
            val speedUp = dialog.type == "SPEED_UP_SEARCH"
            if (speedUp) {
                analytics.trackEventWithParams(
                    "bSpeedUpSearchCancel",
                    mapOf(PairFactory.create("uid", trip?.uid ?: ""))
                )
            } else {
                val title = dialog.getTitle(context)
                analytics.trackEventWithParams(
                    "bServiceDialogNo",
                    mapOf(
                        PairFactory.create("name", title ?: ""),
                        PairFactory.create("uid", trip?.uid ?: "")
                    )
                )
            }
        }
    }

    override fun onTripRefresh(force: Boolean, order: OrderStatus?) {
        // A forced call always reports. An unforced call reports only once after each onResume.
        // The closed check falls back to trip when order is null. uid and st, however, come from
        // order alone, so a null order sends empty strings.
        if (refreshPending || force) {
            val status = order ?: trip
            if (status != null && status.isClosed) {
                analytics.trackEventWithParams(
                    "pOrderDetailsOpen",
                    mapOf(
                        PairFactory.create("st", if (status.isCancelledByClient) "0" else "1"),
                        PairFactory.create("uid", order?.uid ?: "")
                    )
                )
            } else {
                analytics.trackEventWithParams(
                    "pOrderTrackOpen",
                    mapOf(
                        PairFactory.create("st", order?.status ?: ""),
                        PairFactory.create("uid", order?.uid ?: "")
                    )
                )
            }
            // Cleared only when an event was sent. An unforced call without a pending resume
            // leaves the flag unchanged.
            refreshPending = false
        }
    }

    override fun onMapClick() {
        if (hasActiveTrip()) {
            analytics.trackEventParam("bOrderShare", "uid", trip?.uid ?: "")
        } else {
            analytics.trackEventParam("bODetailsShare", "uid", trip?.uid ?: "")
        }
    }

    override fun onPaymentMethodChosen(paymentMethod: PaymentMethod?, chosenTariff: Tariff?, reverse: Boolean) {
        // Sent only for a closed order or no order. The reverse flag picks between the return
        // event and the repeat event.
        if (!hasActiveTrip()) {
            val eventName = if (reverse) "bODetailsReturn" else "bODetailsRepeat"
            val params = LinkedHashMap<String, String>()
            val values = arrayOf(
                Pair("p", paymentMethod?.code),
                Pair("st", RideInfoExtractor.getRideState(trip).takeIf { it != -1 }?.toString()),
                Pair("m", RideInfoExtractor.getStopCount(trip).takeIf { it != -1 }?.toString()),
                Pair("com", RideInfoExtractor.getRideNoteFlag(trip).takeIf { it != -1 }?.toString()),
                Pair(
                    "op",
                    RideInfoExtractor.getTariffOptionsFlag(trip, chosenTariff)
                        .takeIf { it != -1 }
                        ?.toString()
                ),
                Pair(
                    "up",
                    if (RideInfoExtractor.getOptionIdsForRide(trip, chosenTariff)
                            .contains(RideInfoExtractor.getVersionCode())
                    ) "1" else null
                ),
                Pair("uid", trip?.uid ?: "")
            )
            analytics.trackEventWithParams(eventName, EventParams.withParams(params, *values))
        }
    }

    override fun onCallClick() {
        analytics.trackEventParam("bAddTimeCancelOrder", "uid", trip?.uid ?: "")
    }

    override fun onSheetExpand() {
        // Fires at most once per instance, and only while an order is active.
        if (addTimeSent && hasActiveTrip()) {
            addTimeSent = false
            analytics.trackEventParam("wAddTime", "uid", trip?.uid ?: "")
        }
    }

    override fun onTripShare() {
        if (!hasActiveTrip()) {
            analytics.trackEventWithParams(
                "bReceipt",
                mapOf(PairFactory.create("uid", trip?.uid ?: ""))
            )
        }
    }

    override fun onProfileOpen() {
        analytics.trackEvent("bSbPaid")
    }

    override fun onHelpOpen() {
        analytics.trackEventParam("bCallDriverOk", "uid", trip?.uid ?: "")
    }

    override fun onCancelReason(reason: KeyValue?) {
        cancelReason = reason
    }

    override fun onNewOrder() {
        analytics.trackEventParam("bSb", "uid", trip?.uid ?: "")
    }

    override fun onTariffClassChosen(dialog: PendingDialogData?, tripId: Long?, tariffClass: Int?) {
        // A null dialog has a null type, so the check fails unless iamOutCode is itself null.
        if (dialog?.type == TripAction.IamOutAction.iamOutCode) {
            analytics.trackEventWithParams(
                "bAlreadyLeaving",
                EventParams.withParams(
                    linkedMapOf(),
                    Pair("oid", (tripId ?: "").toString()),
                    Pair("tariffClass", tariffClass?.toString()),
                    Pair("uid", trip?.uid ?: "")
                )
            )
        }
    }

    override fun onOffersUpdated(offers: Int) {
        analytics.trackEventWithParams(
            "bAcceptOffer",
            mapOf(
                PairFactory.create("count_offer", offers.toString()),
                PairFactory.create("uid", trip?.uid ?: "")
            )
        )
    }

    /**
     * oid uses the same null-to-empty conversion as onTariffClassChosen. The network type is read
     * through RideInfoExtractor from the possibly null context.
     */
    override fun onTripStatusChanged(context: Context?, tripId: Long?, tripStatusCode: String?, tripDetailsStatusCode: String?) {
        analytics.trackEventWithParams(
            "StatusCodeMismatch",
            EventParams.withParams(
                linkedMapOf(),
                Pair("oid", (tripId ?: "").toString()),
                Pair("status", tripStatusCode),
                Pair("statusFromTrack", tripDetailsStatusCode),
                Pair("net_type", RideInfoExtractor.getNetworkType(context)),
                Pair("uid", trip?.uid ?: "")
            )
        )
    }

    override fun onResume() {
        // Arms the next unforced onTripRefresh call to report.
        refreshPending = true
    }

    override fun onPause() {
        // Fires on the first pause that happens while an order is active, then never again for
        // this instance.
        if (specifyProfileSent && hasActiveTrip()) {
            specifyProfileSent = false
            analytics.trackEventParam("wSpecifyProfile", "uid", trip?.uid ?: "")
        }
    }

    override fun onStop() {
        analytics.trackEventParam("bSbSms", "uid", trip?.uid ?: "")
    }

    override fun onAcceptOffer(offersCount: Int) {
        // Built with a plain map rather than PairFactory or EventParams. The uid is always
        // present, as "" when there is no trip.
        analytics.trackEventWithParams(
            "bAcceptOffer",
            mapOf("count_offer" to offersCount.toString(), "uid" to (trip?.uid ?: ""))
        )
    }

    override fun onRate(like: Boolean) {
        analytics.trackEventWithParams("bRateTrip", mapOf("like" to like.toString(), "uid" to (trip?.uid ?: "")))
    }

    override fun onReviewPanelShown() {
        analytics.trackEventParam("wRateTrip", "uid", trip?.uid ?: "")
    }

    /**
     * Unlike most events here, the cancel-flow events carry no uid. They send booleans as
     * "true"/"false" rather than "1"/"0".
     */
    override fun onCancelClick(orderId: Long, offersCount: Int, isAuctionEnabled: Boolean) {
        analytics.trackEventWithParams(
            "bCancelOrder",
            mapOf(
                "order_id" to orderId.toString(),
                "count_offer" to offersCount.toString(),
                "auction" to isAuctionEnabled.toString()
            )
        )
    }

    override fun onCancelConfirm(isPriceTrackingEnabled: Boolean, offersCount: Int, isAuctionEnabled: Boolean) {
        analytics.trackEventWithParams(
            "bCancelOrderConfirm",
            mapOf(
                "price_tracking" to isPriceTrackingEnabled.toString(),
                "count_offer" to offersCount.toString(),
                "auction" to isAuctionEnabled.toString()
            )
        )
    }

    /**
     * servicesCount is sent under the key "services". The success flag is sent even when the call
     * failed.
     */
    override fun onCancelResult(success: Boolean, orderId: Long, servicesCount: Int, isAuctionEnabled: Boolean) {
        analytics.trackEventWithParams(
            "cancelOrderResult",
            mapOf(
                "success" to success.toString(),
                "order_id" to orderId.toString(),
                "services" to servicesCount.toString(),
                "auction" to isAuctionEnabled.toString()
            )
        )
    }

    override fun onCancelError() {
        analytics.trackEvent("cancelOrderError")
    }
}
