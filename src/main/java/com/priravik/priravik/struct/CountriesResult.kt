package com.priravik.priravik.struct

import app.model.SendCodeType
import com.google.gson.annotations.SerializedName

/** What the server offers a phone before sign-in: the ways a confirmation code can be sent. */
data class CountriesResult(
    @field:SerializedName("CodeTypes") val codeTypes: List<SendCodeType>? = null
) : SuccessMessageResponse()
