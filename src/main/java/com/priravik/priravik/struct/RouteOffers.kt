package com.priravik.priravik.struct

import app.model.SearchResultJointTrip
import com.google.gson.annotations.SerializedName

/** The joint trips a route search found. */
data class RouteOffers(
    @field:SerializedName("SearchId") val searchId: String? = null,
    @field:SerializedName("Trips") val trips: List<SearchResultJointTrip>? = null
) : SuccessMessageResponse()
