/*
 * Fits the map camera to the selected element's bounds, using the given inset in pixels as padding
 * around the target screen area.
 */
package com.priravik.priravik.feature.map

import com.carto.core.ScreenBounds
import com.carto.core.ScreenPos
import com.priravik.priravik.ui.widgets.TripMapView

internal class FitBoundsAction(
    private val view: TripMapView,
    private val fragment: OrderMapFragment
) : (Int) -> Unit {

    override operator fun invoke(insets: Int) {
        val padding = insets.toFloat()
        val element = fragment.selectedElement
        val boundsValue = element?.bounds
        // The top padding is doubled. For example, insets 20 with a view 1080 wide and a map
        // height of 1600 give an area from (20, 40) to (1060, 1580).
        val screenBoundsValue = ScreenBounds(
            ScreenPos(padding, padding * 2), ScreenPos(
                (view.width - padding),
                (fragment.getMapHeight() - padding)
            )
        )
        view.moveToFitBounds(boundsValue, screenBoundsValue, false, 0.35f)
    }
}
