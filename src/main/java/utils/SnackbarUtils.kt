/*
 * Exposes app.notification.SnackbarHelper under the utils package as SnackbarUtils.
 */
package utils

typealias SnackbarUtils = app.notification.SnackbarHelper
