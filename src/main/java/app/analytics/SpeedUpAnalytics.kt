/*
 * Declares speed-up events: the search response and a tap with mode and price.
 */
package app.analytics

import android.os.Bundle
import speedup.SpeedUpMode

interface SpeedUpAnalytics {
    fun trackSpeedUpResponse(bundle: Bundle?)
    fun trackSpeedUpTap(mode: SpeedUpMode, price: Double?)
}
