package com.priravik.priravik.struct

import com.google.gson.annotations.SerializedName

/** The joint trips a route search found. */
data class RouteOffers(
    @field:SerializedName("SearchId") val searchId: String? = null,
    @field:SerializedName("Trips") val trips: List<JointTripItem>? = null
) : SuccessMessageResponse()
