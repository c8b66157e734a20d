package navigation

import app.model.CodeResponse
import app.model.CountryInfo
import app.model.SendCodeType
import app.model.User

/** The phone step is done: the code was sent, and the code step opens with all of this. */
data class LoginNavigation(
    val user: User?,
    val country: CountryInfo?,
    val phone: String,
    val promoCode: String?,
    val sendCodeType: SendCodeType?,
    val sendCodeTypes: List<SendCodeType>,
    val lastFirebaseException: Exception?,
    val codeResponse: CodeResponse,
)
