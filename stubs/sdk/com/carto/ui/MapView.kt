// Stand-in for the CARTO Mobile SDK (com.carto:carto-mobile-sdk), which is not served: the map model's
// state and arithmetic without a renderer.
package com.carto.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.carto.components.Options
import com.carto.core.MapBounds
import com.carto.core.MapPos
import com.carto.core.ScreenBounds
import com.carto.core.ScreenPos
import com.carto.layers.Layers
import com.carto.projections.EPSG3857
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

enum class ClickType { CLICK_TYPE_SINGLE, CLICK_TYPE_LONG, CLICK_TYPE_DOUBLE, CLICK_TYPE_DUAL }

class MapClickInfo(private val clickType: ClickType, private val clickPos: MapPos) {
    fun getClickType(): ClickType = clickType
    fun getClickPos(): MapPos = clickPos
}

open class MapEventListener {
    open fun onMapMoved() {}
    open fun onMapStable() {}
    open fun onMapIdle() {}
    open fun onMapClicked(mapClickInfo: MapClickInfo) {}
}

/**
 * The map view: keeps focus, zoom, tilt and rotation with the SDK's clamping, converts between
 * screen and map positions in Web Mercator, and tells its listener about moves. Nothing is drawn.
 */
open class MapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val options = Options()
    private val layers = Layers()
    private var focusPos = MapPos()
    private var zoom = 0f
    private var tilt = 90f
    private var rotation = 0f
    private var listener: MapEventListener? = null

    fun getOptions(): Options = options

    fun getLayers(): Layers = layers

    fun getFocusPos(): MapPos = focusPos

    fun setFocusPos(pos: MapPos?, durationSeconds: Float) {
        if (pos == null) return
        focusPos = pos
        notifyMoved()
    }

    fun getZoom(): Float = zoom

    fun setZoom(zoom: Float, durationSeconds: Float) {
        this.zoom = zoom.coerceIn(options.getZoomRange().getMin(), options.getZoomRange().getMax())
        notifyMoved()
    }

    fun setZoom(zoom: Float, targetPos: MapPos, durationSeconds: Float) {
        focusPos = targetPos
        setZoom(zoom, durationSeconds)
    }

    fun zoom(deltaZoom: Float, durationSeconds: Float) = setZoom(zoom + deltaZoom, durationSeconds)

    fun getTilt(): Float = tilt

    fun setTilt(tilt: Float, durationSeconds: Float) {
        this.tilt = tilt.coerceIn(options.getTiltRange().getMin(), options.getTiltRange().getMax())
        notifyMoved()
    }

    fun getMapRotation(): Float = rotation

    fun setMapRotation(rotation: Float, durationSeconds: Float) {
        if (!options.isRotatable()) return
        this.rotation = rotation
        notifyMoved()
    }

    fun setMapEventListener(listener: MapEventListener?) { this.listener = listener }

    fun getMapEventListener(): MapEventListener? = listener

    /** Map units per screen pixel at the current zoom. */
    private fun unitsPerPixel(atZoom: Float = zoom): Double =
        2 * EPSG3857.HALF / (options.getTileDrawSize() * 2.0.pow(atZoom.toDouble()))

    fun screenToMap(screenPos: ScreenPos): MapPos {
        val upp = unitsPerPixel()
        return MapPos(
            focusPos.getX() + (screenPos.getX() - width / 2f) * upp,
            focusPos.getY() - (screenPos.getY() - height / 2f) * upp
        )
    }

    fun mapToScreen(mapPos: MapPos): ScreenPos {
        val upp = unitsPerPixel()
        return ScreenPos(
            (width / 2f + (mapPos.getX() - focusPos.getX()) / upp).toFloat(),
            (height / 2f - (mapPos.getY() - focusPos.getY()) / upp).toFloat()
        )
    }

    /** Centres the bounds in the screen bounds, at the largest zoom that shows all of them. */
    @JvmOverloads
    fun moveToFitBounds(
        mapBounds: MapBounds,
        screenBounds: ScreenBounds,
        integerZoom: Boolean,
        resetRotation: Boolean = false,
        resetTilt: Boolean = false,
        durationSeconds: Float = 0f
    ) {
        val delta = mapBounds.getDelta()
        val screenW = max(1f, if (screenBounds.getWidth() > 0) screenBounds.getWidth() else width.toFloat())
        val screenH = max(1f, if (screenBounds.getHeight() > 0) screenBounds.getHeight() else height.toFloat())
        val range = options.getZoomRange()
        var fitZoom = range.getMax()
        if (delta.getX() > 0 || delta.getY() > 0) {
            val needed = max(delta.getX() / screenW, delta.getY() / screenH)
            val z = (ln(2 * EPSG3857.HALF / (options.getTileDrawSize() * needed)) / ln(2.0)).toFloat()
            fitZoom = min(z, range.getMax())
        }
        if (integerZoom) fitZoom = kotlin.math.floor(fitZoom)
        if (resetRotation) rotation = 0f
        if (resetTilt) tilt = 90f
        focusPos = mapBounds.getCenter()
        setZoom(fitZoom, durationSeconds)
    }

    fun moveToFitBounds(mapBounds: MapBounds, screenBounds: ScreenBounds, integerZoom: Boolean, durationSeconds: Float) =
        moveToFitBounds(mapBounds, screenBounds, integerZoom, false, false, durationSeconds)

    fun cancelAllTasks() {}

    fun clearPreloadingCaches() {}

    fun clearAllCaches() {}

    /** Reports a tap at a screen position to the listener, as a touch on the real view would. */
    fun click(screenPos: ScreenPos, type: ClickType = ClickType.CLICK_TYPE_SINGLE) {
        listener?.onMapClicked(MapClickInfo(type, screenToMap(screenPos)))
    }

    private fun notifyMoved() {
        listener?.onMapMoved()
        listener?.onMapStable()
        listener?.onMapIdle()
    }
}
