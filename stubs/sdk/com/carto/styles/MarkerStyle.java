// Stand-in for the CARTO Mobile SDK (com.carto:carto-mobile-sdk), which is not served: the map
// model's state and arithmetic without a renderer.
package com.carto.styles;

import com.carto.graphics.Bitmap;

public class MarkerStyle extends Style {
    private final Bitmap bitmap;
    private final float size;
    MarkerStyle(Bitmap bitmap, float size) { this.bitmap = bitmap; this.size = size; }
    public Bitmap getBitmap() { return bitmap; }
    public float getSize() { return size; }
}
