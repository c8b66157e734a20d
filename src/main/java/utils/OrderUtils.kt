package utils

import createorderflow.OrderFlowSettings

object OrderUtils {
    /** An order can be sent only from a signed-in session. */
    fun needsAuthorization(settings: OrderFlowSettings): Boolean = !settings.authorized
}
