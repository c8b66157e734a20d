package app.model

import com.google.gson.annotations.SerializedName

/**
 * When the client's own location may be offered as the pickup address: a fix must be more
 * accurate than [maxAccuracy] metres and younger than [maxAgeSeconds], and a new suggestion needs
 * a move of at least [minDistance] metres.
 */
data class SuggestAddressParams(
    @field:SerializedName("MaxAccuracy") val maxAccuracy: Float = 0f,
    @field:SerializedName("MinDistance") val minDistance: Float = 0f,
    @field:SerializedName("MaxAgeSeconds") val maxAgeSeconds: Long = 0L
)
