// Stand-in for the CARTO Mobile SDK (com.carto:carto-mobile-sdk), which is not served: the map model's
// state and arithmetic without a renderer.
package com.carto.vectorelements

import com.carto.core.MapBounds
import com.carto.core.MapPos
import com.carto.core.MapPosVector
import com.carto.core.Variant
import com.carto.geometry.Geometry
import com.carto.geometry.LineGeometry
import com.carto.geometry.PointGeometry
import com.carto.styles.LineStyle
import com.carto.styles.MarkerStyle

abstract class VectorElement {
    private val metaData = HashMap<String, Variant>()
    private var visible = true
    fun isVisible(): Boolean = visible
    fun setVisible(visible: Boolean) { this.visible = visible }
    fun setMetaDataElement(key: String, element: Variant) { metaData[key] = element }
    fun getMetaDataElement(key: String): Variant = metaData[key] ?: Variant()
    fun containsMetaDataKey(key: String): Boolean = metaData.containsKey(key)
    abstract fun getGeometry(): Geometry
    fun getBounds(): MapBounds = getGeometry().getBounds()
}

class Marker(private var pos: MapPos, private var style: MarkerStyle) : VectorElement() {
    private var rotation = 0f
    fun setPos(pos: MapPos) { this.pos = pos }
    fun getPos(): MapPos = pos
    fun getStyle(): MarkerStyle = style
    fun setStyle(style: MarkerStyle) { this.style = style }
    fun getRotation(): Float = rotation
    fun setRotation(rotation: Float) { this.rotation = rotation }
    override fun getGeometry(): Geometry = PointGeometry(pos)
}

class Line(private var poses: MapPosVector, private var style: LineStyle) : VectorElement() {
    fun setPoses(poses: MapPosVector) { this.poses = poses }
    fun getPoses(): MapPosVector = poses
    fun getStyle(): LineStyle = style
    fun setStyle(style: LineStyle) { this.style = style }
    override fun getGeometry(): Geometry = LineGeometry(poses)
}
