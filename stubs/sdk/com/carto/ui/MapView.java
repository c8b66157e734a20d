// Stand-in for the CARTO Mobile SDK (com.carto:carto-mobile-sdk), which is not served: the map
// model's state and arithmetic without a renderer.
package com.carto.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import com.carto.components.Options;
import com.carto.core.MapBounds;
import com.carto.core.MapPos;
import com.carto.core.MapVec;
import com.carto.core.ScreenBounds;
import com.carto.core.ScreenPos;
import com.carto.layers.Layers;
import com.carto.projections.EPSG3857;

/**
 * The map view: keeps focus and zoom with the SDK's clamping, converts between
 * screen and map positions in Web Mercator, and tells its listener about moves. Nothing is drawn.
 */
public class MapView extends View {
    private final Options options = new Options();
    private final Layers layers = new Layers();
    private MapPos focusPos = new MapPos();
    private float zoom;
    private MapEventListener listener;

    public MapView(Context context) { super(context); }

    public MapView(Context context, AttributeSet attrs) { super(context, attrs); }

    public Options getOptions() { return options; }

    public Layers getLayers() { return layers; }

    public MapPos getFocusPos() { return focusPos; }

    public void setFocusPos(MapPos pos, float durationSeconds) {
        // The camera only moves (and the listener only hears of it) when the focus changes.
        if (pos == null || pos.equals(focusPos)) return;
        focusPos = pos;
        notifyMoved();
    }

    public float getZoom() { return zoom; }

    public void setZoom(float zoom, float durationSeconds) {
        if (applyZoom(zoom)) notifyMoved();
    }

    public void setZoom(float zoom, MapPos targetPos, float durationSeconds) {
        boolean moved = targetPos != null && !targetPos.equals(focusPos);
        if (targetPos != null) focusPos = targetPos;
        if (applyZoom(zoom) || moved) notifyMoved();
    }

    /** Sets the clamped zoom; whether it changed. */
    private boolean applyZoom(float zoom) {
        float clamped = Math.max(options.getZoomRange().getMin(), Math.min(options.getZoomRange().getMax(), zoom));
        if (clamped == this.zoom) return false;
        this.zoom = clamped;
        return true;
    }

    public void zoom(float deltaZoom, float durationSeconds) { setZoom(zoom + deltaZoom, durationSeconds); }

    public MapEventListener getMapEventListener() { return listener; }

    public void setMapEventListener(MapEventListener listener) { this.listener = listener; }

    /** Map units per screen pixel at the given zoom. */
    private double unitsPerPixel(float atZoom) {
        return 2 * EPSG3857.HALF / (options.getTileDrawSize() * Math.pow(2.0, atZoom));
    }

    public MapPos screenToMap(ScreenPos screenPos) {
        double upp = unitsPerPixel(zoom);
        return new MapPos(focusPos.getX() + (screenPos.getX() - getWidth() / 2f) * upp,
                focusPos.getY() - (screenPos.getY() - getHeight() / 2f) * upp);
    }

    /** Centres the bounds in the screen bounds, at the largest zoom that shows all of them. */
    public void moveToFitBounds(MapBounds mapBounds, ScreenBounds screenBounds, boolean integerZoom, float durationSeconds) {
        MapVec delta = mapBounds.getDelta();
        float screenW = Math.max(1f, screenBounds.getWidth() > 0 ? screenBounds.getWidth() : getWidth());
        float screenH = Math.max(1f, screenBounds.getHeight() > 0 ? screenBounds.getHeight() : getHeight());
        float fitZoom = options.getZoomRange().getMax();
        if (delta.getX() > 0 || delta.getY() > 0) {
            double needed = Math.max(delta.getX() / screenW, delta.getY() / screenH);
            float z = (float) (Math.log(2 * EPSG3857.HALF / (options.getTileDrawSize() * needed)) / Math.log(2.0));
            fitZoom = Math.min(z, fitZoom);
        }
        if (integerZoom) fitZoom = (float) Math.floor(fitZoom);
        setZoom(fitZoom, mapBounds.getCenter(), durationSeconds);
    }

    /** Reports a tap at a screen position to the listener, as a touch on the real view would. */
    public void click(ScreenPos screenPos) {
        if (listener != null) listener.onMapClicked(new MapClickInfo(ClickType.CLICK_TYPE_SINGLE, screenToMap(screenPos)));
    }

    private void notifyMoved() {
        if (listener == null) return;
        listener.onMapMoved();
        listener.onMapStable();
        listener.onMapIdle();
    }
}
