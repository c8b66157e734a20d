/*
 * Request body that pairs a place id and a tariff category id with an address, serialized by Gson
 * under the annotated names. The fields are private, so they are exposed only through
 * serialization and the value methods below.
 */
package app.model

import app.address.Address
import com.google.gson.annotations.SerializedName

class TariffCategoryDeliveryTimeBody(
        @SerializedName("placeId") private val placeId: Int?,
        @SerializedName("tariffCategoryId") private val tariffCategoryId: Long?,
        @SerializedName("address") private val address: Address?) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TariffCategoryDeliveryTimeBody) return false

        if (placeId != other.placeId) return false
        if (tariffCategoryId != other.tariffCategoryId) return false
        // Uses Address's own equals, so two bodies with equal ids match only if their addresses
        // compare equal there.
        if (address != other.address) return false

        return true
    }

    override fun hashCode(): Int {
        var result = placeId?.hashCode() ?: 0
        result = 31 * result + (tariffCategoryId?.hashCode() ?: 0)
        result = 31 * result + (address?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "TariffCategoryDeliveryTimeBody(placeId=$placeId, tariffCategoryId=$tariffCategoryId, address=$address)"
    }
}
