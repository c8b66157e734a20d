package com.priravik.feature.wear.models

import com.google.gson.annotations.SerializedName

/** A trip as the watch shows it. */
data class WearTrip(
    @SerializedName("id") val id: Long,
    @SerializedName("title") val title: String?,
    @SerializedName("status") val status: String?,
)

/** An action chosen on the watch (for example cancelling a trip), with the item it concerns. */
data class WearAction<T>(
    @SerializedName("type") val type: String?,
    @SerializedName("data") val data: T?,
)
