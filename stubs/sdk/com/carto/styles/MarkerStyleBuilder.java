// Stand-in for the CARTO Mobile SDK (com.carto:carto-mobile-sdk), which is not served: the map
// model's state and arithmetic without a renderer.
package com.carto.styles;

import com.carto.graphics.Bitmap;

public class MarkerStyleBuilder {
    private Bitmap bitmap;
    private float size = 20f;
    private float anchorX, anchorY;
    public Bitmap getBitmap() { return bitmap; }
    public void setBitmap(Bitmap bitmap) { this.bitmap = bitmap; }
    public float getSize() { return size; }
    public void setSize(float size) { this.size = size; }
    public void setAnchorPoint(float x, float y) { anchorX = x; anchorY = y; }
    public MarkerStyle buildStyle() { return new MarkerStyle(bitmap, size); }
}
