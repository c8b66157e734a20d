/*
 * Turns the referrer's current data into a map for the referrer-info stamp type, with
 * availability, install-begin time, referral time and the referrer value.
 */
package ir.metrix.messaging.stamp

import ir.metrix.di.MetrixComponent
import ir.metrix.internal.MetrixException
import ir.metrix.internal.MetrixInternals

object ReferrerInfoStamp : DynamicStamp() {

    override val type = ParcelStampType.REFERRER_INFO_STAMP
    private lateinit var metrix: MetrixComponent

    override fun collectStampData(): Map<String, Any?> {
        // A missing component throws MetrixException, so no map is produced.
        metrix = MetrixInternals.getComponent(MetrixComponent::class.java)
                ?: throw MetrixException("Error trying to retrieve Metrix instance in stamp data provider")
        // Referrer data is fetched fresh on every collectStampData call, so availability and times
        // reflect the current state.
        val data = metrix.referrer().getReferrerData()
        // All four keys are always present. Unlike the list stamp, no store key is included.
        return mapOf(
                "available" to data.availability,
                "ibt" to data.installBeginTime,
                "referralTime" to data.referralTime,
                "referrer" to data.referrer
        )
    }
}
