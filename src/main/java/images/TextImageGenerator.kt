/*
 * Renders onto a new white bitmap of the given size. Each string is laid out with StaticLayout at
 * the content width, and the title is drawn above the text inside one translated canvas state.
 */
package images

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

/**
 * Draws a banner picture from text: a bold title over a regular text, both wrapped to the width
 * and left-aligned with one text size of padding.
 */
object TextImageGenerator {

    fun create(context: Context, title: String, text: String, textSize: Int, width: Int, height: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)

        val padding = textSize
        // Content width is the width less padding on both sides, kept at least 1: width 100 with
        // textSize 60 gives -20, so 1.
        val contentWidth = (width - 2 * padding).coerceAtLeast(1)

        val titlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            // The title is a quarter larger, e.g. textSize 40 gives 50.
            this.textSize = textSize * 1.25f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.DKGRAY
            this.textSize = textSize.toFloat()
        }

        val titleLayout = layout(title, titlePaint, contentWidth)
        val textLayout = layout(text, textPaint, contentWidth)

        canvas.save()
        canvas.translate(padding.toFloat(), padding.toFloat())
        titleLayout.draw(canvas)
        // The text starts half a padding below the title: with textSize 40 that is the title's
        // height plus 20. Lines reaching past the bitmap's height fall outside it and are not
        // seen.
        canvas.translate(0f, titleLayout.height + padding / 2f)
        textLayout.draw(canvas)
        canvas.restore()
        return bitmap
    }

    private fun layout(text: String, paint: TextPaint, width: Int): StaticLayout =
        StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .build()
}
