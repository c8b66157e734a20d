/*
 * Reads the previous launch's flag, version code and timestamp from preferences once at
 * construction, overwrites them with this launch's values, and answers every query from the
 * captured copies.
 */
package app.repository

import app.config.AppConfig
import app.prefs.AppPreferences

class AppLaunchInfoImpl(
    private val prefs: AppPreferences,
) : AppLaunchInfo {
    private var firstLaunch = true
    private var lastLaunchTime: Long? = null
    private var savedVersionCode: Int? = null

    init {
        syncState()
    }

    // Reads the values stored by the previous launch and stores the current ones.
    private fun syncState() {
        firstLaunch = prefs.appWasFirstOpened
        prefs.appWasFirstOpened = false

        savedVersionCode = prefs.appVersionCode
        prefs.appVersionCode = AppConfig.instance.versionCode

        lastLaunchTime = prefs.appPreviousLaunchTime
        prefs.appPreviousLaunchTime = System.currentTimeMillis()
    }

    override fun isFirstLaunch(): Boolean {
        return firstLaunch
    }

    override fun getSecondsSinceLastLaunch(): Long {
        val now = System.currentTimeMillis()
        // No stored time gives now minus now, so zero; a stored time 90,500 ms ago gives 90; a
        // clock set back gives a negative, which is clamped below.
        val seconds = (now - (lastLaunchTime ?: now)) / 1000
        return if (seconds > 0) seconds else 0
    }

    override fun isVersionChanged(): Boolean {
        return savedVersionCode == null || savedVersionCode != AppConfig.instance.versionCode
    }
}
