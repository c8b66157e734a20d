package state

import app.model.CountryInfo
import app.model.User

/**
 * What the phone step of the login shows: the user, the chosen country (and whether the country
 * still has to be asked for), the phone, the promo-code offer, and whether the step slides in.
 */
data class LoginState(
    val user: User?,
    val country: CountryInfo?,
    val isNeedRequestCountry: Boolean,
    val phone: String?,
    val promoCodeAvailable: Boolean?,
    val promoCode: String?,
    val animate: Boolean,
) {
    val countryInfo: CountryInfo? get() = country
    val countryInit: Boolean get() = isNeedRequestCountry
    val showPromoCode: Boolean? get() = promoCodeAvailable
}
