/*
 * Implements PhoneProvider by asking the session storage on each call. The returned formatter is
 * whatever that storage's getPhoneNavigator gives back.
 */
package app.interactor

import app.repository.SessionStorage
import com.priravik.priravik.feature.phones.PhoneFormatter

class PhoneProviderImpl(
    private val authDataRepository: SessionStorage
) : BaseRepository(), PhoneProvider {

    //region [PhoneProvider]
    override fun getPhoneFormatter(): PhoneFormatter {
        return authDataRepository.getPhoneNavigator()
    }
    //endregion [PhoneProvider]
}
