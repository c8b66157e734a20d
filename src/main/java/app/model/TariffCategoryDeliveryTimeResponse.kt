package app.model

import R3.b_2

class TariffCategoryDeliveryTimeResponse {
    @b_2("time")
    val time: Int = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TariffCategoryDeliveryTimeResponse) return false

        if (time != other.time) return false

        return true
    }

    /**
     * The Int time serves as its own hash, so equal times give equal hashes.
     */
    override fun hashCode(): Int = time

    override fun toString(): String {
        return "TariffCategoryDeliveryTimeResponse(time=$time)"
    }
}
