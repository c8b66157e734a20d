/*
 * Gson reads the debts from the "Debts" key of a server reply that also carries its base type's
 * success fields.
 */
package info

import com.google.gson.annotations.SerializedName
import com.priravik.priravik.struct.SuccessMessageResponse

/** The client's unpaid debts to drivers. */
data class DriverInfo(
    @field:SerializedName("Debts") val debts: List<Debt?>? = null
) : SuccessMessageResponse() {

    /**
     * One debt, read from capitalised keys; any of its values may be null.
     */
    data class Debt(
        @field:SerializedName("OrderId") val orderId: Long? = null,
        @field:SerializedName("Amount") val amount: Double? = null,
        @field:SerializedName("Text") val text: String? = null,
        @field:SerializedName("Date") val date: String? = null
    )
}
