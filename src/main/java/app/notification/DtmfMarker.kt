package app.notification

import R3.b_2

/**
 * Four string fields, each mapped by b_2 to its own key.
 */
data class DtmfMarker(
    @b_2("NoConnection")
    val noConnection: String,
    @b_2("Menu")
    val menu: String,
    @b_2("RegionBlocked")
    val regionBlocked: String,
    @b_2("AuthorizationError")
    val authorizationError: String
)
