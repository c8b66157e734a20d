package app.model

import com.google.gson.annotations.SerializedName

/** How cards are bound and accounts topped up: the limits and the form to use. */
data class BindingSettings(
    @field:SerializedName("MinSum") val minSum: Double? = null,
    @field:SerializedName("MaxSum") val maxSum: Double? = null,
    @field:SerializedName("CurrencyCode") val currencyCode: String? = null,
    @field:SerializedName("FormUrl") val formUrl: String? = null,
    @field:SerializedName("Sums") val sums: List<Double>? = null
)
