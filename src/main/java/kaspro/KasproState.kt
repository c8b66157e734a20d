package kaspro

import com.google.gson.annotations.SerializedName

/** The client's wallet account: its id, whether it is activated, its balance and status text. */
data class KasproState(
    @field:SerializedName("AccountId") val accountId: String? = null,
    @field:SerializedName("IsActivated") val isActivated: Boolean = false,
    @field:SerializedName("Balance") val balance: Double? = null,
    @field:SerializedName("Status") val status: KasproStatus? = null,
    @field:SerializedName("Title") val title: String? = null,
    @field:SerializedName("Description") val description: String? = null
)
