/*
 * Holds one id, taken from the login response's city place id while price tracking is enabled, and
 * checks whether the last route point's place id equals that id.
 */
package analytics

import app.model.RoutePoint
import app.login.LoginResponse

class LoginTracker {
    @Volatile
    private var userId: Int? = null

    fun updateFromLogin(loginResponse: LoginResponse?) {
        // A null response or null settings leave the previous id as it was. Settings with tracking
        // off, or with a null flag, clear the id.
        if (loginResponse != null && loginResponse.analyticsSettings != null) {
            val mode = loginResponse.analyticsSettings?.priceTrackingEnabled
            userId = if (mode != null && mode) {
                loginResponse.city?.placeId
            } else {
                null
            }
        }
    }

    fun isLastPointUser(routePoints: List<RoutePoint?>?): Boolean {
        if (routePoints == null) {
            return false
        }
        // A null list, an empty list or a null last element all return false.
        val last = routePoints.lastOrNull() ?: return false

        // True only when the point's place id is set and equals the stored id
        val placeId = last.placeId
        val currentUserId = userId
        if (currentUserId == null || placeId == null) {
            return false
        }

        return placeId == currentUserId
    }
}
