package com.priravik.priravik.feature.about

import android.app.Application
import android.text.Spanned
import androidx.lifecycle.AndroidViewModel
import com.priravik.base.R
import com.priravik.tools.StringExtension

/**
 * Texts of the About screen: the copyright notice, kept in the app's resources as HTML.
 */
class AboutViewModel(application: Application) : AndroidViewModel(application) {

    fun getCopyright(): String = getApplication<Application>().getString(R.string.about_copyright_text)

    fun getAboutText(): Spanned = StringExtension.fromHtml(getCopyright())
}
