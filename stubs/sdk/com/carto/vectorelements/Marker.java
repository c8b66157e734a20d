// Stand-in for the CARTO Mobile SDK (com.carto:carto-mobile-sdk), which is not served: the map
// model's state and arithmetic without a renderer.
package com.carto.vectorelements;

import com.carto.core.MapPos;
import com.carto.geometry.Geometry;
import com.carto.geometry.PointGeometry;
import com.carto.styles.MarkerStyle;

public class Marker extends VectorElement {
    private MapPos pos;
    private MarkerStyle style;
    private float rotation;
    public Marker(MapPos pos, MarkerStyle style) { this.pos = pos; this.style = style; }
    public void setPos(MapPos pos) { this.pos = pos; }
    public MapPos getPos() { return pos; }
    public MarkerStyle getStyle() { return style; }
    public void setStyle(MarkerStyle style) { this.style = style; }
    public float getRotation() { return rotation; }
    public void setRotation(float rotation) { this.rotation = rotation; }
    @Override public Geometry getGeometry() { return new PointGeometry(pos); }
}
