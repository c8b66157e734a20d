package app.login

import com.google.gson.annotations.SerializedName

/** The wallet entry of the hello menu config: whether it is shown and activated, and its balance. */
data class KasproWallet(
    @field:SerializedName("Enabled") val enabled: Boolean = false,
    @field:SerializedName("Activated") val activated: Boolean = false,
    @field:SerializedName("Title") val title: String? = null,
    @field:SerializedName("Description") val description: String? = null,
    @field:SerializedName("Balance") val balance: Double? = null,
    @field:SerializedName("Url") val url: String? = null
)
