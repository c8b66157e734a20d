package com.priravik.priravik.feature.about

import android.app.Application
import android.text.Spanned
import androidx.lifecycle.AndroidViewModel
import app.notification.LanguageHandler
import com.priravik.base.R
import common.UiHelpers
import com.priravik.tools.StringExtension

/**
 * Texts of the About screen: the copyright notice, kept in the app's resources as HTML.
 */
class AboutViewModel(application: Application) : AndroidViewModel(application) {

    /** In the language chosen in the app, as its screens read their texts. */
    fun getCopyright(): String = UiHelpers.applyLocaleContext(getApplication(), LanguageHandler.getInstance().currentLocale)
        .getString(R.string.about_copyright_text)

    fun getAboutText(): Spanned = StringExtension.fromHtml(getCopyright())
}
