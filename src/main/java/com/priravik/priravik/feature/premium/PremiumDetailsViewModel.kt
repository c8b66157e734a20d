package com.priravik.priravik.feature.premium

import androidx.lifecycle.ViewModel
import profile.GetCachedProfileInfoUseCase
import result.LoadResult
import user.ProfileInfo

class PremiumDetailsViewModel(
    private val getCachedProfileInfoUseCase: GetCachedProfileInfoUseCase
) : ViewModel() {

    /**
     * Filled only when the cached load is a Success with a non-blank name; any other result counts
     * as not filled.
     */
    fun isCachedProfileFilled(): Boolean {
        val pair = (getCachedProfileInfoUseCase.invoke(false) as? LoadResult.Success<*>)?.data
        val profileInfo = pair as ProfileInfo?
        val name = profileInfo?.name

        return !name.isNullOrBlank()
    }

}
