package com.priravik.priravik.struct

import com.google.gson.annotations.SerializedName

/** A way to top up the wallet. */
data class KasproTopUpMethod(
    @field:SerializedName("Id") val id: String? = null,
    @field:SerializedName("Title") val title: String? = null,
    @field:SerializedName("Description") val description: String? = null,
    @field:SerializedName("IconUrl") val iconUrl: String? = null,
    @field:SerializedName("Url") val url: String? = null
)
