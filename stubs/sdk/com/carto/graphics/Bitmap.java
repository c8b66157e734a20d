// Stand-in for the CARTO Mobile SDK (com.carto:carto-mobile-sdk), which is not served: the map
// model's state and arithmetic without a renderer.
package com.carto.graphics;

/** An image the SDK draws; here it keeps the pixel size of the Android bitmap it came from. */
public class Bitmap {
    private final long width, height;
    public Bitmap(long width, long height) { this.width = width; this.height = height; }
    public long getWidth() { return width; }
    public long getHeight() { return height; }
}
