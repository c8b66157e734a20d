package com.priravik.priravik.struct

import com.google.gson.annotations.SerializedName

/** The check of a confirmation code: code 0 is right, -2 wrong, -4 expired. */
data class CodeCheckResponse(
    @field:SerializedName("Code") val code: Int = 0,
    @field:SerializedName("IsBlocked") val isBlocked: Boolean = false
) : SuccessMessageResponse()
