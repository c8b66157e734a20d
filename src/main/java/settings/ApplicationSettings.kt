package settings

import com.google.gson.annotations.SerializedName

/** What the client tells the server about itself: languages, app version, device ids and location. */
data class ApplicationSettings(
    @field:SerializedName("Language") val language: String? = null,
    @field:SerializedName("AppLanguage") val appLanguage: String? = null,
    @field:SerializedName("Version") val version: String? = null,
    @field:SerializedName("DeviceIdInfo") val deviceIdInfo: Map<String, String>? = null,
    @field:SerializedName("Latitude") var latitude: Double? = null,
    @field:SerializedName("Longitude") var longitude: Double? = null
)
