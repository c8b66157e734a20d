/*
 * Carries a place id, a list of tariff ids and an address, which Gson writes under the keys
 * placeId, tariffIds and address. All three fields are private and nullable, and equality, hashing
 * and toString cover each of them.
 */
package app.model

import app.address.Address
import com.google.gson.annotations.SerializedName

class TariffsDeliveryTimeBody(
    @SerializedName(value = "placeId") private val placeId: Int?,
    @SerializedName(value = "tariffIds") private val tariffIds: List<Int>?,
    @SerializedName(value = "address") private val address: Address?
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TariffsDeliveryTimeBody) return false

        if (placeId != other.placeId) return false
        if (tariffIds != other.tariffIds) return false
        if (address != other.address) return false

        return true
    }

    /**
     * A null field hashes as 0, and each further field multiplies the running result by 31 before
     * adding its own hash.
     */
    override fun hashCode(): Int {
        var result = placeId?.hashCode() ?: 0
        result = 31 * result + (tariffIds?.hashCode() ?: 0)
        result = 31 * result + (address?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "TariffsDeliveryTimeBody(placeId=$placeId, tariffIds=$tariffIds, address=$address)"
    }

}
