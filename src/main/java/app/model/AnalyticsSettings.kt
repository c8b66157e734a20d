/*
 * Holds a single flag that Gson maps from the "PriceTrackingEnabled" JSON key and that defaults to
 * false. Equality, hashing and the string form all depend only on that flag.
 */
package app.model

import com.google.gson.annotations.SerializedName

class AnalyticsSettings(
    @SerializedName(value = "PriceTrackingEnabled") var priceTrackingEnabled: Boolean = false
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AnalyticsSettings) return false

        if (priceTrackingEnabled != other.priceTrackingEnabled) return false

        return true
    }

    override fun hashCode(): Int {
        return priceTrackingEnabled.hashCode()
    }

    override fun toString(): String {
        return "AnalyticsSettings(priceTrackingEnabled=$priceTrackingEnabled)"
    }

}
