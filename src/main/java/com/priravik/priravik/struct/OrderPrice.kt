package com.priravik.priravik.struct

import com.google.gson.annotations.SerializedName

/** The server's price of an order being made or checked. */
data class OrderPrice(
    @field:SerializedName("OrderId") val orderId: Long? = null,
    @field:SerializedName("Price") val price: Double? = null,
    @field:SerializedName("PriceString") val priceString: String? = null,
    @field:SerializedName("CurrencyCode") val currencyCode: String? = null
) : SuccessMessageResponse()
