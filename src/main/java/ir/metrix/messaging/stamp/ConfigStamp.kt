/*
 * Supplies the config stamp, a single timestamp read from nowMillis at each collection call.
 */
package ir.metrix.messaging.stamp

import ir.metrix.internal.utils.common.nowMillis

object ConfigStamp : DynamicStamp() {

    override val type = ParcelStampType.CONFIG_STAMP

    override fun collectStampData(): Map<String, Any?> {
        return mapOf(
            "timestamp" to nowMillis()
        )
    }
}
