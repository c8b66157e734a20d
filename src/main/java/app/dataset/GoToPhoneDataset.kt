/*
 * Immutable holder for the chosen country, the phone number, the allowed send-code types and the
 * last Firebase exception.
 */
package app.dataset

import app.model.CountryInfo
import app.model.SendCodeType

data class GoToPhoneDataset(
    val country: CountryInfo? = null,
    val phone: String? = null,
    val sendCodeTypes: List<SendCodeType>? = null,
    val lastFirebaseException: Exception? = null
) {
    /**
     * Alias that returns the same value as country.
     */
    val countryInfo: CountryInfo?
        get() = country
}
