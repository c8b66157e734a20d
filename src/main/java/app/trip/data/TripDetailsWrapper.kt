package app.trip.data

import app.model.TrackOrder
import com.google.gson.Gson
import java.lang.reflect.Type
import com.google.gson.reflect.TypeToken

data class TripDetailsWrapper(
    val orderId: String = "",
    val tripDetailsJson: String? = null
) {
    companion object {
        /**
         * Converts a TrackOrder object into a TripDetailsWrapper object.
         * @param trackOrder The TrackOrder object to convert.
         * @return The TripDetailsWrapper, or an empty one if the input is null or conversion fails.
         */
        fun fromTrackOrder(trackOrder: TrackOrder?): TripDetailsWrapper {
            // This never returns null. Null input or a serialization exception gives a wrapper
            // with orderId "" and null JSON, which toTrackOrder turns back into null.
            return runCatching {
                trackOrder?.let {
                    // orderId is the string form of trackOrder.orderId, or "" when that is null.
                    TripDetailsWrapper(
                        orderId = trackOrder.orderId?.toString().orEmpty(),
                        tripDetailsJson = Gson().toJson(trackOrder)
                    )
                } ?: TripDetailsWrapper(orderId = "")
            }.getOrDefault(TripDetailsWrapper(orderId = ""))
        }

        /**
         * Converts a TripDetailsWrapper object back into a TrackOrder object.
         * @param wrapper The TripDetailsWrapper object to convert.
         * @param gson Optional Gson instance. If null, a new one is created.
         * @return A TrackOrder object or null if conversion fails or input is invalid.
         */
        fun toTrackOrder(wrapper: TripDetailsWrapper?, gson: Gson? = null): TrackOrder? {
            return wrapper?.tripDetailsJson?.let {
                if (it.isNotEmpty()) {
                    runCatching {
                        val gson1 = gson ?: Gson()
                        val type: Type = object : TypeToken<TrackOrder>() {}.type
                        // This parses the same value as it, which has already been checked to be
                        // non-empty.
                        gson1.fromJson<TrackOrder>(wrapper.tripDetailsJson, type)
                    }.getOrNull()
                } else {
                    null
                }
            }
        }
    }
}
