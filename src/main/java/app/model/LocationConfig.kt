package app.model

import com.google.gson.annotations.SerializedName

/**
 * The settings of the client's current place: its city, the app language there, the map zoom, how
 * many trips the client has made and how long a search may wait for a driver.
 */
data class LocationConfig(
    @field:SerializedName("CityId") val cityId: Int? = null,
    @field:SerializedName("AppLanguage") val appLanguage: String? = null,
    @field:SerializedName("Zoom") val zoom: Float? = null,
    @field:SerializedName("TripCount") val tripCount: Int? = null,
    @field:SerializedName("MinutesLimitForDriverSet") val minutesLimitForDriverSet: Int? = null,
    @field:SerializedName("Languages") val languages: List<AppLanguage>? = null,
    @field:SerializedName("DefaultLanguage") val defaultLanguage: AppLanguage? = null,
    @field:SerializedName("DeliveryInfo") val deliveryInfo: SuggestAddressParams? = null,
    @field:SerializedName("MapZoom") val mapZoom: Double? = null,
    @field:SerializedName("MapOptionEnabled") val mapOptionEnabled: Boolean = false,
    @field:SerializedName("Location") val location: Location? = null,
    @field:SerializedName("Headers") val headers: Map<String, String>? = null
) {
    /** Where the client is, as the server placed it. */
    data class Location(
        @field:SerializedName("CountryCode") val countryCode: String? = null,
        @field:SerializedName("PlaceId") val placeId: Int? = null
    )
}
