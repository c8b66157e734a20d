package com.priravik.priravik.struct

import com.google.gson.annotations.SerializedName

/** The reply to an order being created: the new trip and the message to show. */
data class OrderCreatingResponse(
    @field:SerializedName("OrderId") val orderId: Long? = null
) : SuccessMessageResponse()
