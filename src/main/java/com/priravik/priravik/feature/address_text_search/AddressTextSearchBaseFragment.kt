package com.priravik.priravik.feature.address_text_search

import app.interactor.SessionRepository
import base.BaseFragment
import com.google.android.material.textfield.TextInputLayout
import javax.inject.Inject
import strings.StringManager

/** Base of the address search's text screen. */
abstract class AddressTextSearchBaseFragment : BaseFragment() {

    @Inject
    lateinit var sessionRepository: SessionRepository

    /** The screen's strings, in the locale of its context. */
    fun stringManager(): StringManager = StringManager(requireContext())

    /** Voice search is offered to clients that are logged in. */
    fun isLoggedIn(): Boolean = ::sessionRepository.isInitialized && sessionRepository.isLoggedIn()
}

/** Shows the clear button of the field only while [visible]. */
internal fun TextInputLayout.toggleClearButton(visible: Boolean) {
    if (endIconMode == TextInputLayout.END_ICON_CLEAR_TEXT) isEndIconVisible = visible
}
