package com.priravik.priravik.struct

import com.google.gson.annotations.SerializedName

/**
 * Common envelope of the server replies: a success flag, a user-facing message and an optional
 * error with its code.
 */
open class SuccessMessageResponse(
    @field:SerializedName("Success")
    open var success: Boolean = false,
    @field:SerializedName("Message")
    open var message: String? = null,
    @field:SerializedName("Error")
    open var error: ResponseError? = null
) {
    val errorCode: String?
        get() = error?.code

    data class ResponseError(
        @field:SerializedName("Code")
        val code: String? = null,
        @field:SerializedName("Message")
        val message: String? = null
    )

    override fun toString(): String = "SuccessMessageResponse(success=$success, message=$message, error=$error)"
}
