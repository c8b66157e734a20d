package app.di

import dagger.Module
import dagger.Provides

import app.debug.DebugManager
import app.debug.DebugOption
import app.location.LocationCenterImpl

/**
 * Фабрика для создания LocationCenterImpl.Companion.Options из debug-настроек.
 */
@Module
object DebugFlagsFactory {
    /**
     * Создать Options на основе DebugManager.
     *
     * @param debugManager источник debug-настроек
     * @return Options со значениями из debugManager
     */
    @Provides
    internal fun createDebugFlags(debugManager: DebugManager): LocationCenterImpl.Companion.Options {
        // Each lambda reads debugManager whenever it is invoked, so option changes take effect
        // without rebuilding the options. autoStopWhenUnsubscribe is always true.
        return LocationCenterImpl.Companion.Options(
            autoStopWhenUnsubscribe = true,
            fakeLocation = {
                debugManager.getValue(DebugOption.MockLocationEnabled)?.takeIf { it }?.let {
                    // MockLocation is returned only when MockLocationEnabled is true. If it is
                    // false or unset, the result is null.
                    debugManager.getValue(DebugOption.MockLocation)
                }
            },
            updateDelay = {
                debugManager.getValue(DebugOption.TimeDelta) ?: 0L
            },
            isLocationCachingDisabled = {
                val mapLocationError = debugManager.getValue(DebugOption.MapLocationSuccess) == false
                mapLocationError.takeIf { it }
            },
        )
    }
}
