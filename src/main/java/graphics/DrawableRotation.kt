package graphics

import android.graphics.drawable.Drawable
import android.graphics.drawable.RotateDrawable

/** [drawable] drawn turned by [degrees] around its centre; null stays null. */
fun getRotatedDrawable(drawable: Drawable?, degrees: Float): Drawable? {
    val source = drawable ?: return null
    return RotateDrawable().apply {
        this.drawable = source
        fromDegrees = degrees
        toDegrees = degrees
        pivotX = 0.5f
        pivotY = 0.5f
        level = 10_000
    }
}
