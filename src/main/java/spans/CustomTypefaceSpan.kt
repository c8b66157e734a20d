package spans

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.TypefaceSpan

/** Draws the spanned text in [typeface], keeping the style (bold, italic) the text already asks for. */
class CustomTypefaceSpan(family: String, private val typeface: Typeface?) : TypefaceSpan(family) {

    override fun updateDrawState(ds: TextPaint) = apply(ds)

    override fun updateMeasureState(paint: TextPaint) = apply(paint)

    private fun apply(paint: Paint) {
        val face = typeface ?: return
        val wanted = (paint.typeface?.style ?: Typeface.NORMAL) and face.style.inv()
        if (wanted and Typeface.BOLD != 0) paint.isFakeBoldText = true
        if (wanted and Typeface.ITALIC != 0) paint.textSkewX = -0.25f
        paint.typeface = face
    }
}
