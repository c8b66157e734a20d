package app.order

import com.google.gson.annotations.SerializedName

/** Paying the driver directly (e.g. by bank transfer): the text shown on the payment button. */
data class DriverPayment(
    @field:SerializedName("Text") val text: String? = null,
    @field:SerializedName("Url") val url: String? = null,
)
