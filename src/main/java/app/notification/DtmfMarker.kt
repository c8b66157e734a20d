package app.notification

import com.google.gson.annotations.SerializedName

/**
 * Four string fields, each mapped by SerializedName to its own key.
 */
data class DtmfMarker(
    @SerializedName("NoConnection")
    val noConnection: String,
    @SerializedName("Menu")
    val menu: String,
    @SerializedName("RegionBlocked")
    val regionBlocked: String,
    @SerializedName("AuthorizationError")
    val authorizationError: String
)
