/*
 * Lets code in app.ui use app.utils.ColorUtils under this name.
 */
package app.ui

typealias ColorUtils = app.utils.ColorUtils
