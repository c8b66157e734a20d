/*
 * Models a trip's state as a closed set of subtypes, each passing a fixed integer code to the
 * private `error` field. Most states are singleton objects, while the two tariff-selection states
 * are classes that carry a flag.
 */
package app.interactor

/**
 * Trip state, each carrying its numeric error code.
 */
sealed class TripState(private val error: Int) {

    object Unauthorized
        : TripState(100)

    object Offline
        : TripState(200)

    object Created
        : TripState(1)

    object Assigned
        : TripState(2)

    object Started
        : TripState(3)

    object Completed
        : TripState(4)

    object Draft
        : TripState(5)

    object Accepted
        : TripState(6)

    object Rejected
        : TripState(7)

    object Cancelled
        : TripState(8)

    object Expired
        : TripState(9)

    object Failed
        : TripState(10)

    /**
     * As a plain class rather than an object or data class, each instance holds its own
     * `isServiceTariff` flag, and two instances compare by reference.
     */
    class ServiceTariffSelected(val isServiceTariff: Boolean)
        : TripState(10)

    /**
     * Uses code 11, while `ServiceTariffSelected` uses 10.
     */
    class TariffSelected(val isServiceTariff: Boolean)
        : TripState(11)

}
