package com.priravik.priravik.feature.core

import app.model.AppLanguage
import app.notification.LanguageHandler

/** The languages a screen offers (the city's list, or the built-in one) and the way to pick one. */
class LanguageSettings(val languages: List<AppLanguage>) {
    val languageNames: List<String>
        get() = languages.map { it.name }

    fun saveLanguage(language: AppLanguage?) {
        LanguageHandler.getInstance().setSelectedLanguage(language)
    }
}
