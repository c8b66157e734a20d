package app.model

import com.google.gson.annotations.SerializedName

/** The SIP account the server gives the client for calls with the driver ("sip/set"). */
data class SipSettings(
    @field:SerializedName("User") val user: String? = null,
    @field:SerializedName("Password") val password: String? = null,
    @field:SerializedName("Server") val server: String? = null,
    @field:SerializedName("Port") val port: Int? = null
)
