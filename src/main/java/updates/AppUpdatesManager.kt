/*
 * Makes app.update.InAppUpdateManager reachable under the updates package name.
 */
package updates

typealias AppUpdatesManager = app.update.InAppUpdateManager
