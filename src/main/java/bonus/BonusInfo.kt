package bonus

import com.google.gson.annotations.SerializedName

/** The client's bonus balance and the token the bonus service is reached with. */
data class BonusInfo(
    @field:SerializedName("Balance") val balance: Double? = null,
    @field:SerializedName("Token") val token: String? = null,
    @field:SerializedName("Url") val url: String? = null,
    @field:SerializedName("Success") val success: Boolean = false
)
