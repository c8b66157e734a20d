// Stand-in for the CARTO Mobile SDK (com.carto:carto-mobile-sdk), which is not served: the map model's
// state and arithmetic without a renderer.
package com.carto.components

import com.carto.core.MapBounds
import com.carto.core.MapRange
import com.carto.core.MapVec
import com.carto.projections.EPSG3857
import com.carto.projections.Projection

enum class RenderProjectionMode { RENDER_PROJECTION_MODE_PLANAR, RENDER_PROJECTION_MODE_SPHERICAL }

enum class PanningMode { PANNING_MODE_FREE, PANNING_MODE_STICKY, PANNING_MODE_STICKY_FINAL }

class Options {
    private var baseProjection: Projection = EPSG3857()
    private var zoomRange = MapRange(0f, 24f)
    private var tiltRange = MapRange(30f, 90f)
    private var mainLightDirection = MapVec(0.0, 0.0, -1.0)
    private var zoomGestures = false
    private var rotatable = true
    private var tileThreadPoolSize = 1
    private var tileDrawSize = 256
    private var renderProjectionMode = RenderProjectionMode.RENDER_PROJECTION_MODE_PLANAR
    private var panBounds: MapBounds? = null
    private var panningMode = PanningMode.PANNING_MODE_FREE

    fun getBaseProjection(): Projection = baseProjection
    fun setBaseProjection(projection: Projection) { baseProjection = projection }
    fun getZoomRange(): MapRange = zoomRange
    fun setZoomRange(range: MapRange) { zoomRange = range }
    fun getTiltRange(): MapRange = tiltRange
    fun setTiltRange(range: MapRange) { tiltRange = range }
    fun getMainLightDirection(): MapVec = mainLightDirection
    fun setMainLightDirection(direction: MapVec) { mainLightDirection = direction }
    fun isZoomGestures(): Boolean = zoomGestures
    fun setZoomGestures(enabled: Boolean) { zoomGestures = enabled }
    fun isRotatable(): Boolean = rotatable
    fun setRotatable(rotatable: Boolean) { this.rotatable = rotatable }
    fun getTileThreadPoolSize(): Int = tileThreadPoolSize
    fun setTileThreadPoolSize(size: Int) { tileThreadPoolSize = size }
    fun getTileDrawSize(): Int = tileDrawSize
    fun setTileDrawSize(size: Int) { tileDrawSize = size }
    fun getRenderProjectionMode(): RenderProjectionMode = renderProjectionMode
    fun setRenderProjectionMode(mode: RenderProjectionMode) { renderProjectionMode = mode }
    fun getPanBounds(): MapBounds? = panBounds
    fun setPanBounds(bounds: MapBounds) { panBounds = bounds }
    fun getPanningMode(): PanningMode = panningMode
    fun setPanningMode(mode: PanningMode) { panningMode = mode }
}
