/*
 * Gives the location settings, the language choice and the address-suggest parameters, and sends
 * the push token. Several members are second names. getSettings and getLocationConfig return
 * currentSettings, and suggestAddressParams reads getDeliveryInfo.
 */
package app.interactor

import app.model.AppLanguage
import app.model.LocationConfig
import app.model.SuggestAddressParams

interface SettingsInteractor {
    suspend fun loadSettings(remote: Boolean = true): LocationConfig?
    suspend fun sendPushToken(token: String?, afterAuth: Boolean)
    fun setLocale(locale: AppLanguage)
    fun currentSettings(): LocationConfig?
    fun getLanguages(): List<AppLanguage>
    fun getLanguageNames(): List<String>
    fun getDeliveryInfo(): SuggestAddressParams?

    fun getSettings(): LocationConfig? = currentSettings()
    fun getLocationConfig(): LocationConfig? = currentSettings()
    val suggestAddressParams: SuggestAddressParams? get() = getDeliveryInfo()

    // After hello the token is read through the push token use case.
    suspend fun updateSettings(afterHello: Boolean) = sendPushToken(null, afterHello)
    /**
     * Sends the given token with afterAuth false, unlike updateSettings, which passes a null
     * token.
     */
    suspend fun saveToken(token: String?) = sendPushToken(token, false)
}
