/*
 * Contract for launch facts: first launch, time since previous launch, version change.
 */
package app.repository

interface AppLaunchInfo {
    fun isFirstLaunch(): Boolean
    fun getSecondsSinceLastLaunch(): Long
    fun isVersionChanged(): Boolean
}
