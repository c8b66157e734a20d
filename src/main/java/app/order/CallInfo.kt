package app.order

import com.google.gson.annotations.SerializedName

/** How to reach the driver: the number to dial (or SIP address) and any extension. */
data class CallInfo(
    @field:SerializedName("Phone") val phone: String? = null,
    @field:SerializedName("Extension") val extension: String? = null,
    @field:SerializedName("SipUri") val sipUri: String? = null,
    @field:SerializedName("Success") val success: Boolean = false,
    @field:SerializedName("Message") val message: String? = null
)
