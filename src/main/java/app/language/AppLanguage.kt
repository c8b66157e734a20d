/*
 * app.language.AppLanguage names the same type as app.model.AppLanguage.
 */
package app.language

typealias AppLanguage = app.model.AppLanguage
