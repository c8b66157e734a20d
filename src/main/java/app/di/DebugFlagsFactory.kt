package app.di

import app.debug.DebugManager
import app.debug.DebugOption
import app.location.LocationCenterImpl

/**
 * Фабрика для создания LocationCenterImpl.Companion.Options2 из debug-настроек.
 */
object DebugFlagsFactory {
    /**
     * Создать Options2 на основе DebugManager.
     *
     * @param debugManager источник debug-настроек
     * @return Options2 со значениями из debugManager
     */
    fun createDebugFlags(debugManager: DebugManager): LocationCenterImpl.Companion.Options2 {
        // Each lambda reads debugManager whenever it is invoked, so option changes take effect
        // without rebuilding Options2. enableMockLocation is always true.
        return LocationCenterImpl.Companion.Options2(
            enableMockLocation = true,
            getAccuracyOverride = {
                debugManager.getValue(DebugOption.MockLocationEnabled)?.takeIf { it }?.let {
                    // MockLocation is returned only when MockLocationEnabled is true. If it is
                    // false or unset, the result is null.
                    debugManager.getValue(DebugOption.MockLocation)
                }
            },
            getTimeDelta = {
                debugManager.getValue(DebugOption.TimeDelta) ?: 0L
            },
            isJustError = {
                val mapLocationError = debugManager.getValue(DebugOption.MapLocationSuccess) == false
                mapLocationError.takeIf { it }
            },
        )
    }
}
