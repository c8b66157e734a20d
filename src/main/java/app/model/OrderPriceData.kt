package app.model

import android.text.TextWatcher

/**
 * What the order form shows for a priced order: the options offered with the order they apply to,
 * and the contact block (picture, note, icon and phone field with its formatter and country code).
 */
class OrderPriceData(
    val options: List<OrderOption>?,
    val trackingInfo: OrderTrackingInfo,
    val details: Details? = null
) {
    class Details(
        val image: String?,
        val text: String?,
        val icon: String?,
        val phoneFormatter: TextWatcher?,
        val phoneCode: String?
    )
}
