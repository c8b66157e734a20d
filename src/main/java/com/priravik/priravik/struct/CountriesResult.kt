package com.priravik.priravik.struct

import app.model.SendCodeType
import com.google.gson.annotations.SerializedName

/** What the server tells about a user before sign-in: the channels a code can be sent by. */
data class CountriesResult(
    @field:SerializedName("CodeTypes") val codeTypes: List<SendCodeType>? = null,
)
