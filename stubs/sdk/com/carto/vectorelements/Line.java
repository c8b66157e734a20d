// Stand-in for the CARTO Mobile SDK (com.carto:carto-mobile-sdk), which is not served: the map
// model's state and arithmetic without a renderer.
package com.carto.vectorelements;

import com.carto.core.MapPosVector;
import com.carto.geometry.Geometry;
import com.carto.geometry.LineGeometry;
import com.carto.styles.LineStyle;

public class Line extends VectorElement {
    private MapPosVector poses;
    private LineStyle style;
    public Line(MapPosVector poses, LineStyle style) { this.poses = poses; this.style = style; }
    public void setPoses(MapPosVector poses) { this.poses = poses; }
    public MapPosVector getPoses() { return poses; }
    public LineStyle getStyle() { return style; }
    public void setStyle(LineStyle style) { this.style = style; }
    @Override public Geometry getGeometry() { return new LineGeometry(poses); }
}
