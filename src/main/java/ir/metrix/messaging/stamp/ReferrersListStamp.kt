/*
 * Builds the referrers-list stamp as one map per entry returned by the component's referrer
 * getAllReferrerData, each map with the same five keys.
 */
package ir.metrix.messaging.stamp

import ir.metrix.di.MetrixComponent
import ir.metrix.internal.MetrixException
import ir.metrix.internal.MetrixInternals

object ReferrersListStamp : DynamicListStamp() {

    override val type = ParcelStampType.REFERRERS_LIST_STAMP
    private lateinit var metrix: MetrixComponent

    override fun collectStampData(): List<Map<String, Any?>> {
        metrix = MetrixInternals.getComponent(MetrixComponent::class.java)
                ?: throw MetrixException("Error trying to retrieve Metrix instance in stamp data provider")
        val allReferrersData = metrix.referrer().getAllReferrerData()
        // Order and count follow the source list; an empty list yields an empty stamp list, and
        // each field value passes through unchanged.
        return allReferrersData.map {
            mapOf(
                    "available" to it.availability,
                    "store" to it.store,
                    "ibt" to it.installBeginTime,
                    "referralTime" to it.referralTime,
                    "referrer" to it.referrer
            )
        }
    }
}
