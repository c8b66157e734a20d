package app.model

import com.google.gson.annotations.SerializedName

/** Where the client's websocket connects (Url) and the token it presents (CS-Token). */
data class ClientLocation(
    @field:SerializedName("Url") val url: String? = null,
    @field:SerializedName("Token") val token: String? = null
)
