/*
 * Filters and searches ride lists that may be null or contain null entries. A null list gives
 * zero, an empty list or null, and every method skips null entries. Completion state and the label
 * string decide which rides pass. Only copyVisibleRides adds clone() results; the other methods
 * put the caller's own objects into new mutable lists.
 */
package rides.filter

import app.model.ObjectWithType
import app.order.OrderStatus

object RideListFilters {

    /**
     * Takes ObjectWithType rather than OrderStatus, but counts the same rides getActiveRides would
     * keep: non-null and not completed.
     */
    fun countActiveRides(rides: List<ObjectWithType?>?): Int {
        var counter = 0
        if (rides == null) {
            return counter
        }
        for (ride in rides) {
            if (ride != null && !ride.isCompleted) {
                counter++
            }
        }
        return counter
    }

    fun getActiveRides(rides: List<OrderStatus?>?): List<OrderStatus> {
        val filtered = mutableListOf<OrderStatus>()
        if (rides == null) {
            return filtered
        }
        for (ride in rides) {
            if (ride != null && !ride.isCompleted) {
                filtered.add(ride)
            }
        }
        return filtered
    }

    fun copyVisibleRides(rides: List<OrderStatus?>?): List<OrderStatus> {
        val filtered = mutableListOf<OrderStatus>()
        if (rides == null) {
            return filtered
        }
        for (ride in rides) {
            if (ride != null && !ride.isCompleted) {
                val dateEx = ride.dateEx
                // A ride is a pre-order only when dateEx is non-empty and the label is ENTERED or
                // DRIVER_SET_PRE; for example, label ENTERED with an empty dateEx is still kept.
                val isPreOrder =
                    dateEx != null && dateEx.length != 0 &&
                        (ride.label == "ENTERED" || ride.label == "DRIVER_SET_PRE")
                if (!isPreOrder) {
                    // Adds the clone() result in place of the caller's object.
                    filtered.add(ride.clone())
                }
            }
        }
        return filtered
    }

    /**
     * Returns the first non-null ride whose id equals rideId. Returns null when the list is
     * null or nothing matches.
     */
    fun findRideById(rides: List<OrderStatus?>?, rideId: Long): OrderStatus? {
        if (rides == null) {
            return null
        }
        for (ride in rides) {
            if (ride != null && ride.id == rideId) {
                return ride
            }
        }
        return null
    }

    fun filterByStatusCodes(
        statusList: List<OrderStatus?>?,
        statusCodes: Array<String?>?,
        excludeCodes: Boolean
    ): List<OrderStatus> {
        val filtered = mutableListOf<OrderStatus>()
        if (statusList == null) {
            return filtered
        }
        for (ride in statusList) {
            if (ride == null) {
                continue
            }
            // A null statusCodes array gives false for every ride, so with excludeCodes all
            // non-null rides pass and without it none do; a null code matches only a null label.
            val isIncluded = statusCodes?.any { code -> code == ride.label } == true
            val shouldInclude = if (excludeCodes) !isIncluded else isIncluded
            if (shouldInclude) {
                filtered.add(ride)
            }
        }
        return filtered
    }
}
