// Stand-in for the CARTO Mobile SDK (com.carto:carto-mobile-sdk), which is not served: the map
// model's state and arithmetic without a renderer.
package com.carto.components;

import com.carto.core.MapRange;
import com.carto.core.MapVec;
import com.carto.projections.EPSG3857;
import com.carto.projections.Projection;

public class Options {
    private Projection baseProjection = new EPSG3857();
    private MapRange zoomRange = new MapRange(0f, 24f);
    private MapRange tiltRange = new MapRange(30f, 90f);
    private MapVec mainLightDirection = new MapVec(0, 0, -1);
    private boolean zoomGestures;
    private boolean rotatable = true;
    private int tileThreadPoolSize = 1;
    private int tileDrawSize = 256;
    private RenderProjectionMode renderProjectionMode = RenderProjectionMode.RENDER_PROJECTION_MODE_PLANAR;

    public Projection getBaseProjection() { return baseProjection; }
    public void setBaseProjection(Projection projection) { baseProjection = projection; }
    public MapRange getZoomRange() { return zoomRange; }
    public void setZoomRange(MapRange range) { zoomRange = range; }
    /**
     * In this stub, setTiltRange, setMainLightDirection, setZoomGestures, setRotatable,
     * setTileThreadPoolSize and setRenderProjectionMode only store a value nothing reads, unlike
     * the CARTO SDK, where they change rendering or gestures.
     */
    public void setTiltRange(MapRange range) { tiltRange = range; }
    public void setMainLightDirection(MapVec direction) { mainLightDirection = direction; }
    public void setZoomGestures(boolean enabled) { zoomGestures = enabled; }
    public void setRotatable(boolean rotatable) { this.rotatable = rotatable; }
    public void setTileThreadPoolSize(int size) { tileThreadPoolSize = size; }
    public int getTileDrawSize() { return tileDrawSize; }
    public void setTileDrawSize(int size) { tileDrawSize = size; }
    public void setRenderProjectionMode(RenderProjectionMode mode) { renderProjectionMode = mode; }
}
