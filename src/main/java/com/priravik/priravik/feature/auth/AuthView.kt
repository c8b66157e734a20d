package com.priravik.priravik.feature.auth

import android.content.Context
import android.media.AudioManager
import android.net.Uri
import app.model.City
import com.priravik.priravik.feature.core.AttachableContext

/** What the auth presenter asks of the screen or service it is attached to. */
interface AuthView : AttachableContext {
    fun showAuthError(ex: Exception) {}

    fun handleDeepLink(action: String, uri: Uri?) {}

    fun onAuthorized() {}

    /** True when the view showed the suggestion to the user. */
    fun showCitySuggestion(city: City, fromPoint: Boolean): Boolean = false

    companion object {
        /** True when the ringer is silent or on vibrate only. */
        @JvmStatic
        fun isSilent(context: Context?): Boolean {
            val audio = context?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return false
            return audio.ringerMode != AudioManager.RINGER_MODE_NORMAL
        }
    }
}
