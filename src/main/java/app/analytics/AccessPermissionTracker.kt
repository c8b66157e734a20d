/*
 * Declares the three access-permission window callbacks, each keyed by a type string.
 */
package app.analytics

interface AccessPermissionTracker {
    fun trackAccessWindowShown(type: String)

    fun trackAccessRequested(type: String, textResId: Int)

    fun trackAccessSkipped(type: String)
}
