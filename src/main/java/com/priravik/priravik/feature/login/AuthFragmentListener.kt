package com.priravik.priravik.feature.login

import app.model.CodeResponse
import app.model.CountryInfo
import app.model.SendCodeType
import app.model.User

/** What the phone step asks of the login screen. */
interface AuthFragmentListener {
    /** The user wants to pick the country; what was typed so far is handed over to keep. */
    fun onCountryClick(denyClose: Boolean, phone: String?, countryPhoneCode: String?, promoCode: String?)

    /** The code was sent: the code step follows. */
    fun onCodeRequested(
        codeUser: User?,
        selectedCountry: CountryInfo?,
        phone: String?,
        enteredPromoCode: String?,
        sendCodeType: SendCodeType?,
        sendCodeTypes: List<SendCodeType>?,
        lastFirebaseException: Exception?,
        codeResponse: CodeResponse?
    )
}
