/*
 * Gson-parsed response holding one integer time, which stays 0 when the field is absent.
 */
package app.model

import com.google.gson.annotations.SerializedName

class TariffCategoryDeliveryTimeResponse {
    @SerializedName("time")
    val time: Int = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TariffCategoryDeliveryTimeResponse) return false

        if (time != other.time) return false

        return true
    }

    /**
     * The time value itself is the hash, consistent with equals comparing only time.
     */
    override fun hashCode(): Int = time

    override fun toString(): String {
        return "TariffCategoryDeliveryTimeResponse(time=$time)"
    }
}
