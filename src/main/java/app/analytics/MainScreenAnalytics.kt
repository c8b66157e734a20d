/*
 * Declares analytics hooks for the main and trip screens. They cover map and zoom, offers and
 * auction, order creation and cancellation, payment and tariffs, dialogs, permissions, and
 * lifecycle callbacks. Only signatures are fixed here. Implementations receive raw UI state, often
 * nullable, and decide which events to send.
 */
package app.analytics

import android.content.Context
import app.order.DriverPayment
import app.order.OrderStatus
import app.order.PendingDialogData
import app.model.KeyValue
import app.model.Option
import app.model.Tariff
import app.payment.PaymentMethod

interface MainScreenAnalytics {

    fun onSearchText(text: String?)

    fun onBannerClick()

    fun onOrderCardClick(order: OrderStatus?)

    fun onDetailsOpen()

    fun onMapReady()

    fun onAutoStartDialog(context: Context, autoStart: Boolean, dialog: PendingDialogData?)

    fun onDriverLocationChanged(hasDriverLocation: Boolean)

    fun onCallDriver()

    /**
     * Both the old and new option lists arrive together, so an implementation can compare them;
     * either list may be null.
     */
    fun onServicesChanged(
            context: Context,
            dialog: PendingDialogData?,
            oldServices: List<Option>?,
            newServices: List<Option>?
    )

    fun onRouteShown()

    fun onOffersCountChanged(offers: Int)

    /**
     * orderId and offersCount are nullable, so implementations must handle them being absent
     * whatever success is.
     */
    fun onOrderCreated(success: Boolean, orderId: Long?, offersCount: Int?, isAuctionEnabled: Boolean)

    fun onAuctionOpen()

    fun onPay2DriverChosen(pay2Driver: DriverPayment?)

    fun onMenuOpen()

    fun onPromoClick()

    fun onTooltipChanged(isTooltipVisible: Boolean)

    fun onPriceTrackingChanged(isPriceTrackingEnabled: Boolean, offersCount: Int, isAuctionEnabled: Boolean)

    fun onSupportClick()

    fun onCancelOrder()

    fun onFavoritesOpen()

    fun onOfferListOpen()

    fun onOrderOffers(orderId: Long?, offersCount: Int?, isAuctionEnabled: Boolean)

    fun onRideStart()

    fun onOpen()

    /**
     * Shaped like Activity.onRequestPermissionsResult, where grantResults[i] is the result for
     * permissions[i]. screen names the caller.
     */
    fun onPermissionsResult(permissions: Array<String>, grantResults: IntArray, screen: String)

    /**
     * The zoom hooks all take a screen name and a nullable zoom level.
     */
    fun onZoomIn(screen: String, zoom: Float?)

    fun onZoomOut(screen: String, zoom: Float?)

    fun onZoomReset(screen: String, zoom: Float?)

    fun onLikeClick(like: Boolean)

    fun onRefresh()

    fun onZoomChanged(screen: String, zoom: Float?)

    fun onDismiss()

    fun onDialogShown(context: Context, dialog: PendingDialogData?)

    fun onTripRefresh(force: Boolean, trip: OrderStatus?)

    fun onMapClick()

    fun onPaymentMethodChosen(paymentMethod: PaymentMethod?, tariff: Tariff?, reverse: Boolean)

    fun onCallClick()

    fun onSheetExpand()

    fun onTripShare()

    fun onProfileOpen()

    fun onHelpOpen()

    fun onCancelReason(reason: KeyValue?)

    fun onNewOrder()

    fun onTariffClassChosen(dialog: PendingDialogData?, tripId: Long?, tariffClass: Int?)

    fun onOffersUpdated(offers: Int)

    /**
     * Every argument is nullable, including the context.
     */
    fun onTripStatusChanged(context: Context?, tripId: Long?, tripStatusCode: String?, tripDetailsStatusCode: String?)

    fun onResume()

    fun onPause()

    fun onStop()

    // The trip screen (TripViewModel)

    fun onAcceptOffer(offersCount: Int)

    fun onRate(like: Boolean)

    fun onReviewPanelShown()

    /**
     * Unlike onOrderOffers, the order id here is non-null.
     */
    fun onCancelClick(orderId: Long, offersCount: Int, isAuctionEnabled: Boolean)

    fun onCancelConfirm(isPriceTrackingEnabled: Boolean, offersCount: Int, isAuctionEnabled: Boolean)

    /**
     * servicesCount is passed here where the other cancel hooks take an offers count.
     */
    fun onCancelResult(success: Boolean, orderId: Long, servicesCount: Int, isAuctionEnabled: Boolean)

    fun onCancelError()
}
