// Stand-in for the CARTO Mobile SDK (com.carto:carto-mobile-sdk), which is not served: the map model's
// state and arithmetic without a renderer.
package com.carto.styles

import com.carto.graphics.Bitmap
import com.carto.utils.ZippedAssetPackage

open class Style

class MarkerStyle internal constructor(val bitmap: Bitmap?, val size: Float, val anchorPointX: Float, val anchorPointY: Float) : Style()

class MarkerStyleBuilder {
    var bitmap: Bitmap? = null
    var size: Float = 20f
    var anchorPointX: Float = 0f
    var anchorPointY: Float = 0f
    var isHideIfOverlapped: Boolean = false
    var isScaleWithDPI: Boolean = true
    fun setAnchorPoint(x: Float, y: Float) { anchorPointX = x; anchorPointY = y }
    fun buildStyle(): MarkerStyle = MarkerStyle(bitmap, size, anchorPointX, anchorPointY)
}

class LineStyle internal constructor(val color: Int, val width: Float) : Style()

class LineStyleBuilder {
    var color: Int = 0
    var width: Float = 1f
    fun buildStyle(): LineStyle = LineStyle(color, width)
}

/** A named style of an asset package. */
class CompiledStyleSet(val assetPackage: ZippedAssetPackage, val styleName: String)
