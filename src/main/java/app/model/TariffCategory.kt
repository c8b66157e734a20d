/*
 * Describes one Gson-parsed tariff category with its tariffs, and maps category code strings to
 * drawable resources for lists and map markers. The icon functions match codes by case-insensitive
 * substring in a fixed order, so the first hit wins. getCategoryIcon and getCategoryMapIcon pass
 * their result through resolveResource, which can swap in a default drawable. Equality and hashing
 * cover all seven constructor fields, including the mutable tariffs list.
 */
package app.model

import android.content.Context
import app.notification.ResourceAvailability
import com.priravik.base.R
import com.google.gson.annotations.SerializedName

class TariffCategory(
        @SerializedName("CategoryId") val categoryId: Long? = null,
        @SerializedName("Name") val name: String? = "",
        @SerializedName("SubTitle") val subtitle: String? = "",
        @SerializedName("Code") val code: String? = "CAR",
        @SerializedName("Tariffs") var tariffs: MutableList<Tariff>? = mutableListOf(),
        @SerializedName("MultiTariffsEnabled") val multiTariffsEnabled: Boolean? = false,
        @SerializedName("CreationContractText") val creationContractText: String? = ""
) : TariffBase() {

    /**
     * True when any tariff's classId equals id. A null id can match only a tariff whose classId is
     * null, and a null or empty list gives false.
     */
    fun hasTariffWithId(id: Int?): Boolean = tariffs?.firstOrNull { it.classId == id } != null

    /**
     * Null when tariffs is null or empty.
     */
    val firstTariff: Tariff?
        get() = tariffs?.firstOrNull()

    /**
     * Returns the first tariff with classId 1174 whose marketPlaceMeta type is "new". A null
     * marketPlaceMeta makes that tariff fail the check instead of throwing.
     */
    fun findNewTariff(): Tariff? = tariffs?.firstOrNull { it.classId == 1174 && it.marketPlaceMeta?.type == "new" }

    companion object {
        // Falls back to the default drawable when the check is enabled and the resource is unavailable.
        private fun resolveResource(context: Context?, drawableRes: Int, fallbackRes: Int): Int {
            // With a null context the condition below is false, so drawableRes comes back
            // unchanged.
            var resolved = drawableRes
            if (context != null && ResourceAvailability.isEnabled(context)) {
                if (!ResourceAvailability.hasResource(context, resolved)) {
                    resolved = fallbackRes
                }
            }
            return resolved
        }

        /**
         * Branch order matters because matching is by substring: "CARGO_TRUCK" hits CAR before
         * TRUCK, and "CAR_DELIVERY" hits CAR before DELIVERY. A null code becomes an empty string,
         * which matches no branch and falls to the car icon.
         */
        fun getCategoryIcon(context: Context?, code: String?): Int {
            val normalized = code.orEmpty()
            val drawableRes = when {
                normalized.contains("TUK_TUK", ignoreCase = true) -> R.drawable.ic_tuktuk
                normalized.contains("RICKSHAW", ignoreCase = true) -> R.drawable.ic_tuktuk
                normalized.contains("CNG", ignoreCase = true) -> R.drawable.ic_tuktuk
                normalized.contains("REMORQUE", ignoreCase = true) -> R.drawable.ic_remorque
                normalized.contains("MOTORCYCLE", ignoreCase = true) -> R.drawable.ic_motorcycle
                normalized.contains("CAR", ignoreCase = true) -> R.drawable.ic_car
                normalized.contains("BUS", ignoreCase = true) -> R.drawable.ic_bus
                normalized.contains("TRUCK", ignoreCase = true) -> R.drawable.ic_cargo
                normalized.contains("SPECIAL", ignoreCase = true) -> R.drawable.ic_equipment
                normalized.contains("SERVICE", ignoreCase = true) -> R.drawable.ic_services
                normalized.contains("DELIVERY", ignoreCase = true) -> R.drawable.ic_delivery
                normalized.contains("DAILY_ESSENTIAL", ignoreCase = true) -> R.drawable.ic_essentials
                normalized.contains("TRIKE", ignoreCase = true) -> R.drawable.ic_tricycle
                normalized.contains("YACHTS", ignoreCase = true) -> R.drawable.ic_yacht
                normalized.contains("FOOD_SHOP", ignoreCase = true) -> R.drawable.ic_food_shop
                normalized.contains("TAXI", ignoreCase = true) -> R.drawable.ic_taxi
                normalized.contains("FIX_PRICE", ignoreCase = true) -> R.drawable.ic_taxi
                normalized.contains("TRIPS", ignoreCase = true) -> R.drawable.ic_trips
                else -> R.drawable.ic_car
            }
            // The fallback is ic_car, the same drawable as the else branch.
            return resolveResource(context, drawableRes, R.drawable.ic_car)
        }

        /**
         * Codes containing SERVICE, DELIVERY or DAILY_ESSENTIAL get the person icon. Every other
         * code, null included, gets the taxi car icon, and the result does not pass through
         * resolveResource.
         */
        fun getTaxiCarIcon(context: Context?, code: String?): Int {
            val normalized = code.orEmpty()
            return when {
                normalized.contains("SERVICE", ignoreCase = true) -> R.drawable.ic_person
                normalized.contains("DELIVERY", ignoreCase = true) -> R.drawable.ic_person
                normalized.contains("DAILY_ESSENTIAL", ignoreCase = true) -> R.drawable.ic_person
                else -> R.drawable.ic_taxi_car
            }
        }

        /**
         * Uses the same first-substring-match scheme as getCategoryIcon, but with map marker
         * drawables. Here FOOD_SHOP is tested before CAR and shares the motorcycle marker.
         * "CAR_SERVICE" still gets the car marker because CAR is tested before SERVICE.
         */
        fun getCategoryMapIcon(context: Context?, code: String?): Int {
            val normalized = code.orEmpty()
            val drawableRes = when {
                normalized.contains("TUK_TUK", ignoreCase = true) -> R.drawable.ic_tuktuk_on_map
                normalized.contains("RICKSHAW", ignoreCase = true) -> R.drawable.ic_tuktuk_on_map
                normalized.contains("CNG", ignoreCase = true) -> R.drawable.ic_tuktuk_on_map
                normalized.contains("REMORQUE", ignoreCase = true) -> R.drawable.ic_remorque_on_map
                normalized.contains("MOTORCYCLE", ignoreCase = true) -> R.drawable.ic_motorcycle_on_map
                normalized.contains("FOOD_SHOP", ignoreCase = true) -> R.drawable.ic_motorcycle_on_map
                normalized.contains("CAR", ignoreCase = true) -> R.drawable.ic_near_car
                normalized.contains("BUS", ignoreCase = true) -> R.drawable.ic_bus_on_map
                normalized.contains("TRUCK", ignoreCase = true) -> R.drawable.ic_truck_on_map
                normalized.contains("SPECIAL", ignoreCase = true) -> R.drawable.ic_special_on_map
                normalized.contains("SERVICE", ignoreCase = true) -> R.drawable.ic_person_on_map
                normalized.contains("DELIVERY", ignoreCase = true) -> R.drawable.ic_person_on_map
                normalized.contains("DAILY_ESSENTIAL", ignoreCase = true) -> R.drawable.ic_person_on_map
                normalized.contains("TRIKE", ignoreCase = true) -> R.drawable.ic_tricycle_on_map
                normalized.contains("YACHTS", ignoreCase = true) -> R.drawable.ic_yacht_on_map
                normalized.contains("TAXI", ignoreCase = true) -> R.drawable.ic_taxi_on_map
                normalized.contains("FIX_PRICE", ignoreCase = true) -> R.drawable.ic_taxi_on_map
                normalized.contains("TRIPS", ignoreCase = true) -> R.drawable.ic_trips_on_map
                else -> R.drawable.ic_near_car
            }
            // Falls back to ic_near_car, the same drawable as the else branch.
            return resolveResource(context, drawableRes, R.drawable.ic_near_car)
        }

        /**
         * A code counts as a vehicle unless it contains SERVICE, DELIVERY or DAILY_ESSENTIAL in
         * any case, so a null or empty code counts as one. "CAR_DELIVERY" returns false even
         * though getCategoryIcon gives it the car icon.
         */
        fun isVehicleCategory(code: String?): Boolean {
            val normalized = code.orEmpty()
            return !normalized.contains("SERVICE", ignoreCase = true)
                && !normalized.contains("DELIVERY", ignoreCase = true)
                && !normalized.contains("DAILY_ESSENTIAL", ignoreCase = true)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TariffCategory) return false

        if (categoryId != other.categoryId) return false
        if (name != other.name) return false
        if (subtitle != other.subtitle) return false
        if (code != other.code) return false
        // List equality compares tariffs element by element, so it rests on Tariff's equals.
        // Because tariffs is a var holding a mutable list, changing it also changes this object's
        // hashCode.
        if (tariffs != other.tariffs) return false
        if (multiTariffsEnabled != other.multiTariffsEnabled) return false
        if (creationContractText != other.creationContractText) return false

        return true
    }

    override fun hashCode(): Int {
        var result = categoryId?.hashCode() ?: 0
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + (subtitle?.hashCode() ?: 0)
        result = 31 * result + (code?.hashCode() ?: 0)
        result = 31 * result + (tariffs?.hashCode() ?: 0)
        result = 31 * result + (multiTariffsEnabled?.hashCode() ?: 0)
        result = 31 * result + (creationContractText?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "TariffCategory(id=$categoryId, name=$name, subtitle=$subtitle, code=$code, tariffs=$tariffs, multiTariffsEnabled=$multiTariffsEnabled, creationContractText=$creationContractText)"
    }
}
