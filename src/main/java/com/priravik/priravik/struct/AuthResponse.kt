package com.priravik.priravik.struct

import com.google.gson.annotations.SerializedName

/** The reply to a sign-in with a confirmation code or token: the session key the account keeps. */
data class AuthResponse(
    @field:SerializedName("AuthKey") val authKey: String? = null,
    @field:SerializedName("IdPhone") val idPhone: Long? = null
) : SuccessMessageResponse()

/** The sign-in screen's name for the same reply. */
typealias AuthConfirmResponse = AuthResponse
