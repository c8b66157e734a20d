/*
 * Analytics hooks for a login tap and an added support key.
 */
package app.analytics

interface LoginAnalytics {

    fun onLoginClick()

    fun onAddSupport(key: String)
}
