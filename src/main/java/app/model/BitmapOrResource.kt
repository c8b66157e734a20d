/*
 * Holds a nullable Android Bitmap together with an integer resource id.
 */
package app.model

import android.graphics.Bitmap

data class BitmapOrResource(
    val bitmap: Bitmap?,
    val resourceId: Int,
) {
}
