package com.priravik.priravik.feature.premium

import androidx.lifecycle.ViewModel
import app.interactor.ProfileEditor

class PremiumDetailsViewModel(
    private val profileEditor: ProfileEditor
) : ViewModel() {

    /** Filled when the cached profile (no request is made) has a non-blank name. */
    fun isCachedProfileFilled(): Boolean = !profileEditor.getCachedProfile()?.name.isNullOrBlank()
}
