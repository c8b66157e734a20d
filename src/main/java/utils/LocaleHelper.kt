package utils

import app.notification.DigitConverter
import app.notification.LanguageHandler

/** Whether numbers are shown in the current language's own digits. */
object LocaleHelper {
    fun needsLocalDigits(): Boolean = LanguageHandler.usesLocalDigits()
}

/** [text] with its digits in the current language's own digits; null stays null. */
fun localizeDigits(text: String?): String? = text?.let { DigitConverter.convert(it) }
