/*
 * Builds the acquisition-info stamp's key/value data from the attribution manager of the
 * registered Metrix component, mapping each attribution field to a fixed JSON key.
 */
package ir.metrix.messaging.stamp

import ir.metrix.di.MetrixComponent
import ir.metrix.internal.MetrixException
import ir.metrix.internal.MetrixInternals

object AcquisitionStamp : DynamicStamp() {
    private lateinit var metrix: MetrixComponent

    override val type = ParcelStampType.ACQUISITION_INFO_STAMP

    override fun collectStampData(): Map<String, Any?> {
        // The component is fetched again on each call; when none is registered, a MetrixException
        // is thrown and no map is produced.
        metrix = MetrixInternals.getComponent(MetrixComponent::class.java)
            ?: throw MetrixException("Error trying to retrieve Metrix instance in stamp data provider")
        val metricData = metrix.attributionManager().getAttributionData()
        return mapOf(
                "source" to metricData.acquisitionSource,
                "campaign" to metricData.acquisitionCampaign,
                "adSet" to metricData.acquisitionAdSet,
                "ad" to metricData.acquisitionAd,
                "trackerToken" to metricData.trackerToken,
                "subId" to metricData.acquisitionSubId)
    }
}
