/*
 * Makes app.action.NotificationAction reachable under this package's name as well.
 */
package notifications

typealias NotificationAction = app.action.NotificationAction
