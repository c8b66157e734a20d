package app.address.model

import com.google.gson.annotations.SerializedName

/**
 * Represents data about an address as a list of points.
 */
data class AddressDataResponse(
        @SerializedName("points") val points: List<AddressDataPointResponse>? = null)
