package ir.dorravo.messaging.stamp

import ir.dorravo.internal.utils.common.nowMillis

object ConfigStamp : DynamicStamp() {

    override val type = ParcelStampType.CONFIG_STAMP

    override fun collectStampData(): Map<String, Any?> {
        // Holds only the current time in milliseconds, read when collectStampData runs.
        return mapOf(
            "timestamp" to nowMillis()
        )
    }
}
