/*
 * Reports tariff-screen events, each tagged with a uid. onTariffsOpened stores the trip id from
 * its bundle, and every later call resolves the uid from it. Calls made before it use a null trip
 * id.
 */
package app.analytics

import analytics.AnalyticsSink
import android.os.Bundle
import app.model.Tariff
import app.trip.usecase.GetOrderUidUseCase
import app.trip.usecase.TripNameLookup
import com.google.gson.Gson

class TariffAnalyticsTracker(
        private val analytics: AnalyticsSink,
        private val getOrderUidUseCase: GetOrderUidUseCase,
        private val getTripUidUseCase: TripNameLookup
        ): TariffAnalytics {

    /**
     * Null until onTariffsOpened. A null bundle keeps it null, and a missing key gives 0.
     */
    private var tripId: Long? = null

    private fun resolveUid(): String {
        // The trip uid wins unless it is null or blank. Otherwise the order uid is used, falling
        // back to an empty string.
        return getTripUidUseCase(tripId).takeIf { !it.isNullOrBlank() } ?: getOrderUidUseCase().orEmpty()
    }

    override fun onTariffsOpened(bundle: Bundle?) {
        tripId = bundle?.getLong("extraTripId", 0L)

        analytics.trackEventParam("tTariffsOpen", "uid", resolveUid())
    }

    override fun onTariffInfoClick() {
        analytics.trackEventParam("bTariffInfo", "uid", resolveUid())
    }

    override fun onTariffsConfirmed(tariffList: List<Tariff>) {
        // An empty list sends nothing. Class ids go out as a Gson JSON array.
        if (tariffList.isNotEmpty()) {
            val classIds = tariffList.map { it.getClassId() }

            analytics.trackEventWithParams("bTariffOk",
                    mapOf(
                            "id_tariff" to Gson().toJson(classIds),
                            "uid" to resolveUid()
                    )
            )
        }
    }

    override fun onTariffSelected(tariff: Int, multiple: Boolean, idList: List<Int>) {
        // Single-select with exactly one id sends cTariff. Multi-select with a non-empty list
        // sends cTariffMulti, where st is "1" when the tariff is in idList. Every other
        // combination sends nothing.
        if (!multiple && idList.size == 1) {
            analytics.trackEventWithParams("cTariff",
                    mapOf(
                            "tp" to tariff.toString(),
                            "uid" to resolveUid()
                    )
            )
        } else if (idList.isNotEmpty() && multiple) {
            analytics.trackEventWithParams("cTariffMulti",
                    mapOf(
                            "tp" to tariff.toString(),
                            "st" to if (idList.contains(tariff)) "1" else "0",
                            "uid" to resolveUid()
                    )
            )
        }
    }

}
