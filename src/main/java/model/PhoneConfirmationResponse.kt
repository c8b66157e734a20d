package model

import app.model.SendCodeType
import com.google.gson.annotations.SerializedName
import com.priravik.priravik.struct.SuccessMessageResponse

/**
 * The reply to a confirmation code request: the request id to check the code against, how long
 * until another code may be asked for, and the other ways to get a code.
 */
data class PhoneConfirmationResponse(
    @field:SerializedName("Id") val id: Long? = null,
    @field:SerializedName("CodeLength") val codeLength: Int? = null,
    @field:SerializedName("Timeout") val timeout: Int? = null,
    @field:SerializedName("IsBlocked") val isBlocked: Boolean = false,
    @field:SerializedName("SendCodeTypes") val sendCodeTypes: List<SendCodeType>? = null
) : SuccessMessageResponse()
