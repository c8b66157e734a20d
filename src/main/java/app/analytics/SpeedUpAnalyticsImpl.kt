/*
 * Reports speed-up events with a uid from the trip lookup. trackSpeedUpResponse reads the trip id
 * from a ResponseStruct parcelable in the bundle and keeps it, so later taps reuse it. Before any
 * response arrives, uid is looked up with a null id.
 */
package app.analytics

import analytics.AnalyticsSink
import analytics.EventParams
import android.os.Bundle
import app.trip.usecase.TripNameLookup
import com.priravik.priravik.struct.ResponseStruct
import speedup.SpeedUpMode

class SpeedUpAnalyticsImpl(
    private val analytics: AnalyticsSink,
    private val getTripUidUseCase: TripNameLookup
) : SpeedUpAnalytics {

    private var tripId: Long? = null

    override fun trackSpeedUpResponse(bundle: Bundle?) {
        // A null bundle or a missing extra leaves response null, which also clears a previously
        // stored tripId.
        val response = bundle?.getParcelable<ResponseStruct>(EXTRA_SPEED_UP_RESPONSE)
        tripId = response?.tripId
        analytics.trackEventParam("tSpeedUpSearch", KEY_UID, getTripUidUseCase.invoke(tripId))
    }

    override fun trackSpeedUpTap(mode: SpeedUpMode, price: Double?) {
        val params = EventParams.withParams(
            mutableMapOf(),
            KEY_SPEED_TYPE to mode.code,
            KEY_ADD_SUM to price?.toString(),
            KEY_UID to getTripUidUseCase.invoke(tripId)
        )
        analytics.trackEventWithParams("bSpeedTap", params)
    }

    private companion object {
        const val EXTRA_SPEED_UP_RESPONSE = "extraSpeedUpResponse"
        const val KEY_SPEED_TYPE = "speed_type"
        const val KEY_ADD_SUM = "add_sum"
        const val KEY_UID = "uid"
    }
}
