package app.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.TypedValue
import account.storage.PictureCache
import app.order.LicensePlate
import app.ui.ColorHelper

/** Colour strings and the small bitmaps the app draws itself. */
object ColorUtils {

    /** The colour, "#000000" or "#FFFFFF", that a letter takes to be read on [color] ("#RRGGBB" or "#AARRGGBB"). */
    @JvmStatic
    fun normalizeColor(color: String): String = ColorHelper.getTextColor(Color.parseColor(color))

    @JvmStatic
    fun toHexString(color: Int): String = String.format("#%08X", color)

    /** The partner banner chosen by the server for the splash, if it has been downloaded. */
    @JvmStatic
    fun createBannerBitmap(context: Context, pictureCache: PictureCache): Bitmap? {
        val url = context.getSharedPreferences("priravik", Context.MODE_PRIVATE)
            .getString("custom_splash", null)?.takeIf { it.isNotBlank() } ?: return null
        return pictureCache.getCached(url)
    }

    /** A launcher-shortcut icon: a filled circle (or rounded square) with a letter in the middle. */
    @JvmStatic
    fun createIconBitmap(context: Context, colorString: String, labelString: String, isRoundShape: Boolean): Bitmap {
        val size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48f, context.resources.displayMetrics).toInt()
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor(colorString) }
        val bounds = RectF(0f, 0f, size.toFloat(), size.toFloat())
        if (isRoundShape) canvas.drawOval(bounds, fill) else canvas.drawRoundRect(bounds, size / 6f, size / 6f, fill)
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor(normalizeColor(colorString))
            textSize = size / 2f
            typeface = Typeface.DEFAULT_BOLD
            textAlign = Paint.Align.CENTER
        }
        val y = size / 2f - (text.descent() + text.ascent()) / 2f
        canvas.drawText(labelString, size / 2f, y, text)
        return bitmap
    }

    /** The plate picture with its number (and region) written on it, [padding] px from the edges. */
    @JvmStatic
    fun drawLicensePlate(context: Context, plateBitmap: Bitmap, padding: Int, plate: LicensePlate): Bitmap {
        val bitmap = plateBitmap.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(bitmap)
        val height = bitmap.height - padding * 2
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = height * 0.6f
            typeface = Typeface.MONOSPACE
        }
        val regionWidth = plate.region?.let { bitmap.width * 0.25f } ?: 0f
        val numberX = padding + (bitmap.width - padding * 2 - regionWidth - paint.measureText(plate.number)) / 2f
        val baseline = padding + height / 2f - (paint.descent() + paint.ascent()) / 2f
        canvas.drawText(plate.number, numberX.coerceAtLeast(padding.toFloat()), baseline, paint)
        plate.region?.let { region ->
            paint.textSize = height * 0.4f
            val regionX = bitmap.width - padding - regionWidth + (regionWidth - paint.measureText(region)) / 2f
            canvas.drawText(region, regionX, padding + height * 0.5f, paint)
        }
        return bitmap
    }
}
