package com.priravik.priravik.struct

import com.google.gson.annotations.SerializedName

/** How many joint trips a route search found, and the search to fetch them by. */
data class RouteSearchResult(
    @field:SerializedName("SearchId") val searchId: String? = null,
    @field:SerializedName("Count") val count: Int? = null
) : SuccessMessageResponse()
