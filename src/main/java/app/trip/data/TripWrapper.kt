/*
 * Stores an OrderStatus as a flat record: id from uid, baseId from cityId, an active flag, a
 * creation timestamp and the whole status as Gson JSON. fromTrip and fromTrips build records.
 * toTrip and toTrips rebuild statuses from the JSON field alone and ignore the other fields.
 */
package app.trip.data

import app.order.OrderStatus
import com.google.gson.Gson
import java.lang.reflect.Type
import com.google.gson.reflect.TypeToken

data class TripWrapper(
    val id: String = "",
    val baseId: Int = 0,
    val isActive: Int = 0,
    val createTimestamp: Long? = null,
    val tripJson: String? = null
) {
    companion object {
        /**
         * Never returns null. A null status, or any exception while building, yields a wrapper
         * with id "" and baseId 0.
         */
        fun fromTrip(status: OrderStatus?): TripWrapper {
            return runCatching {
                status?.let {
                    // isActive is inverted from statusWithoutTariff. A true flag gives 0, and
                    // false gives 1.
                    TripWrapper(
                        id = status.uid.toString(),
                        baseId = status.cityId,
                        isActive = if (status.statusWithoutTariff) 0 else 1,
                        createTimestamp = status.dateCreateTimeStamp,
                        tripJson = Gson().toJson(status)
                    )
                } ?: TripWrapper("", 0, 0)
            }.onFailure {
                // The failure is printed, then swallowed by getOrDefault.
                it.printStackTrace()
            }.getOrDefault(TripWrapper("", 0, 0))
        }

        /**
         * Returns null for a null wrapper, null or empty JSON, or JSON that Gson fails to parse.
         */
        fun toTrip(wrapper: TripWrapper?, gson: Gson?): OrderStatus? {
            return wrapper?.tripJson?.let {
                if (it.isNotEmpty()) {
                    runCatching {
                        val gson1: Gson = gson ?: Gson()
                        val type: Type = object : TypeToken<OrderStatus>() {}.type
                        gson1.fromJson<OrderStatus>(wrapper.tripJson, type)
                    }.getOrNull()
                } else {
                    null
                }
            }
        }

        /**
         * Null statuses become empty wrappers rather than being dropped, so the output keeps the
         * input's length.
         */
        fun fromTrips(trips: List<OrderStatus?>?): List<TripWrapper> {
            return runCatching {
                trips?.map {
                    fromTrip(it)
                } ?: emptyList()
            }.onFailure {
                it.printStackTrace()
            }.getOrDefault(emptyList())
        }

        /**
         * Null or empty input gives an empty list. Unparseable entries are dropped, so the output
         * may be shorter.
         */
        fun toTrips(wrapper: List<TripWrapper>?, gson: Gson?): List<OrderStatus> {
            return wrapper?.takeIf { it.isNotEmpty() }?.let {
                runCatching {
                    it.map {
                        // When gson is null, a new Gson is created for each element.
                        toTrip(it, gson ?: Gson())
                    }.filterNotNull()
                }.getOrDefault(emptyList())
            } ?: emptyList()
        }
    }
}
