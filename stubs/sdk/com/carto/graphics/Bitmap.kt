// Stand-in for the CARTO Mobile SDK (com.carto:carto-mobile-sdk), which is not served: the map model's
// state and arithmetic without a renderer.
package com.carto.graphics

/** An image the SDK draws; here it keeps the pixel size of the Android bitmap it came from. */
class Bitmap(private val width: Long, private val height: Long) {
    fun getWidth(): Long = width
    fun getHeight(): Long = height
}
