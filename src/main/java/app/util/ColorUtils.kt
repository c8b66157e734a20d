/*
 * Lets code in app.util use the app.utils colour helpers.
 */
package app.util

typealias ColorUtils = app.utils.ColorUtils
