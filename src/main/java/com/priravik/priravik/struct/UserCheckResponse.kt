package com.priravik.priravik.struct

import com.google.gson.annotations.SerializedName

/** Whether a phone already has an account and how it signs in. */
data class UserCheckResponse(
    @field:SerializedName("Exists") val exists: Boolean = false,
    @field:SerializedName("AuthType") val authType: String? = null
) : SuccessMessageResponse()
