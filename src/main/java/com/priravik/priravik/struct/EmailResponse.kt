package com.priravik.priravik.struct

import com.google.gson.annotations.SerializedName

/** The reply to a receipt request: where it was sent. */
data class EmailResponse(
    @field:SerializedName("Email") val email: String? = null
) : SuccessMessageResponse()
