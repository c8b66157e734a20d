package com.priravik.priravik.struct

import app.model.MetaHolder
import com.google.gson.annotations.SerializedName

/** What a trip would look like before it is sent: its title, text and price. */
class OrderPreview(
    @field:SerializedName("Title") val title: String? = null,
    @field:SerializedName("Text") val text: String? = null,
    @field:SerializedName("PriceString") val priceString: String? = null,
    @field:SerializedName("Success") val success: Boolean = false,
    @field:SerializedName("Message") val message: String? = null
) : MetaHolder()
