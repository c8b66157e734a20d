/*
 * Exposes a single accessor that returns the phone formatter in use.
 */
package app.interactor

import com.priravik.priravik.feature.phones.PhoneFormatter

interface PhoneProvider {
    fun getPhoneFormatter(): PhoneFormatter
}
