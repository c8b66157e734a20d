/*
 * Draws round markers in code. Both measures are converted from density-independent units to
 * pixels with the display's metrics. The disc fills the whole square bitmap, and the text is drawn
 * onto it with its vertical middle on the centre.
 */
package markers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.util.TypedValue

/** Round map markers drawn in code. */
object MarkerBitmapFactory {

    /**
     * A circle of [sizeDp] in [backgroundColor] with [text] centred on it in [textColor], at
     * [textSizeSp]; [bold] sets the weight of the text.
     */
    fun createNumbered(
        sizeDp: Int,
        backgroundColor: Int,
        textColor: Int,
        text: String,
        textSizeSp: Int,
        bold: Boolean,
        context: Context
    ): Bitmap {
        val metrics = context.resources.displayMetrics
        // Converts dp to whole pixels, at least 1, so the bitmap never has zero width. For
        // example, 12 dp at density 2 gives 24 px.
        val size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeDp.toFloat(), metrics).toInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val circle = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = backgroundColor }
        // The radius is half the side, so the disc touches all four edges. The corners stay
        // transparent in ARGB_8888.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, circle)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = textColor
            textAlign = Paint.Align.CENTER
            // Uses sp, so the text also follows the user's font scale.
            textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeSp.toFloat(), metrics)
            typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        }
        // Ascent is negative and descent positive, so this puts the glyphs' middle on the centre.
        // For example, size 24, ascent -10 and descent 3 give a baseline of 12 + 3.5 = 15.5.
        val baseline = size / 2f - (paint.descent() + paint.ascent()) / 2f
        canvas.drawText(text, size / 2f, baseline, paint)
        return bitmap
    }
}
