package com.priravik.priravik.struct

import com.google.gson.annotations.SerializedName

/** The server's answer about a place (city) the client asks for. */
data class PlaceResponse(
    @field:SerializedName("PlaceId") val placeId: Int? = null,
    @field:SerializedName("Name") val name: String? = null,
    @field:SerializedName("Available") val available: Boolean = false
) : SuccessMessageResponse() {

    /** The place asked about, by id or coordinates. */
    data class Place(
        @field:SerializedName("PlaceId") val placeId: Int? = null,
        @field:SerializedName("Latitude") val latitude: Double? = null,
        @field:SerializedName("Longitude") val longitude: Double? = null
    )
}
