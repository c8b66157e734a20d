/*
 * Carries a route to the server as flat request parameters: for each end, the house, street,
 * district, city, country code and name, a geohash and a latitude, plus the intermediate points
 * already rendered as one XML string. The class's only behaviour is toParams, which turns the
 * summary into a name-to-value map whose keys match the property names.
 */
package app.model

/**
 * A route told by its ends: the first and last addresses and locations, and the points between
 * them as one XML string. Empty fields are left out of the request parameters.
 */
data class RouteSummary(
    val firstAddressHouse: String? = null,
    val firstAddressStreet: String? = null,
    val firstAddressDistrict: String? = null,
    val firstAddressCity: String? = null,
    val firstAddressCountryCode: String? = null,
    val firstAddressCountryName: String? = null,
    val firstLocationGeoHash: String? = null,
    val firstLocationLatitude: Double? = null,
    val lastAddressHouse: String? = null,
    val lastAddressStreet: String? = null,
    val lastAddressDistrict: String? = null,
    val lastAddressCity: String? = null,
    val lastAddressCountryCode: String? = null,
    val lastAddressCountryName: String? = null,
    val lastLocationGeoHash: String? = null,
    val lastLocationLatitude: Double? = null,
    val additionalPoints: String? = null,
) {
    /**
     * The linked map keeps the keys in the order listed here, so the parameters come out in that
     * order. filterValues drops null and empty-string values, so the !! after it cannot throw.
     * Only the exact empty string is removed: a blank " " string or a latitude of 0.0 stays. For
     * example, a summary with just firstAddressCity = "A" and firstLocationLatitude = 0.0 yields a
     * map of two entries.
     */
    fun toParams(): Map<String, Any> = linkedMapOf<String, Any?>(
        "firstAddressHouse" to firstAddressHouse,
        "firstAddressStreet" to firstAddressStreet,
        "firstAddressDistrict" to firstAddressDistrict,
        "firstAddressCity" to firstAddressCity,
        "firstAddressCountryCode" to firstAddressCountryCode,
        "firstAddressCountryName" to firstAddressCountryName,
        "firstLocationGeoHash" to firstLocationGeoHash,
        "firstLocationLatitude" to firstLocationLatitude,
        "lastAddressHouse" to lastAddressHouse,
        "lastAddressStreet" to lastAddressStreet,
        "lastAddressDistrict" to lastAddressDistrict,
        "lastAddressCity" to lastAddressCity,
        "lastAddressCountryCode" to lastAddressCountryCode,
        "lastAddressCountryName" to lastAddressCountryName,
        "lastLocationGeoHash" to lastLocationGeoHash,
        "lastLocationLatitude" to lastLocationLatitude,
        "additionalPoints" to additionalPoints,
    ).filterValues { it != null && it != "" }.mapValues { it.value!! }
}
