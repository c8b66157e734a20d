package app.request

import com.google.gson.annotations.SerializedName

/** How an order is paid, as the order request sends it. */
class PaymentInfoRequest {
    @field:SerializedName("TypeId") var typeId: Int? = null
    @field:SerializedName("TypeName") var typeName: String? = null
    @field:SerializedName("AccountId") var accountId: Int? = null
    @field:SerializedName("PaymentData") var paymentData: String? = null
}
