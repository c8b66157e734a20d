package app.model

import com.google.gson.annotations.SerializedName

/** Support (premium programme) contacts and text. */
data class SupportInfo(
    @field:SerializedName("Title") val title: String? = null,
    @field:SerializedName("Text") val text: String? = null,
    @field:SerializedName("Phone") val phone: String? = null,
    @field:SerializedName("Email") val email: String? = null,
    @field:SerializedName("Url") val url: String? = null
)
