package app.model

import com.google.gson.annotations.SerializedName
import com.priravik.priravik.struct.SuccessMessageResponse

/** The client's debt summary in the current city: the total and what it blocks. */
data class CityInfo(
    @field:SerializedName("HasDebt") val hasDebt: Boolean = false,
    @field:SerializedName("Total") val total: Double? = null,
    @field:SerializedName("CurrencyCode") val currencyCode: String? = null,
    @field:SerializedName("Text") val text: String? = null
) : SuccessMessageResponse()
