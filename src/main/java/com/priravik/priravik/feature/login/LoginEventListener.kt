/*
 * Callbacks a login screen implements to show code-delivery options with phone, country and any
 * earlier exception, to request missing profile fields, and to receive activity results.
 */
package com.priravik.priravik.feature.login

import android.content.Intent
import app.model.CountryInfo
import app.model.ProfileField
import app.model.SendCodeType

interface LoginEventListener {

    fun showCodeDelivery(
        countryInfo: CountryInfo?,
        phone: String?,
        sendCodeTypes: List<SendCodeType>?,
        lastFirebaseException: Exception?
    )

    fun showRequiredProfileFields(requiredProfileFields: List<ProfileField>)

    fun onActivityResult(result: Int?, intent: Intent?)

}
