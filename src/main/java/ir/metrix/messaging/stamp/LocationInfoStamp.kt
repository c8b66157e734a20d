/*
 * Computes the location stamp once via OneTimeComputedStamp from the component's geo utilities,
 * giving coordinates and an address map.
 */
package ir.metrix.messaging.stamp

import ir.metrix.di.MetrixComponent
import ir.metrix.internal.MetrixException
import ir.metrix.internal.MetrixInternals

object LocationInfoStamp : OneTimeComputedStamp() {
    override val type = ParcelStampType.LOCATION_INFO_STAMP
    private lateinit var metrix: MetrixComponent

    override fun collectStampData(): Map<String, Any?> {
        metrix = MetrixInternals.getComponent(MetrixComponent::class.java)
                ?: throw MetrixException("Error trying to retrieve Metrix instance in stamp data provider")
        val locationInfo = metrix.geoUtils().getLocationInfo()
        // All three keys are always present; a null location info yields nulls for all of them,
        // and a missing addressInfo yields a null address.
        return mapOf(
                "lat" to locationInfo?.latitude,
                "lon" to locationInfo?.longitude,
                "address" to locationInfo?.addressInfo?.toMap()
        )
    }
}
