package graphics

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

object Drawables {
    /** The drawable tinted with the colour resource; null when the drawable can't be loaded. */
    fun tinted(context: Context, @DrawableRes drawable: Int, @ColorRes color: Int): Drawable? {
        val source = ContextCompat.getDrawable(context, drawable) ?: return null
        return DrawableCompat.wrap(source.mutate()).also {
            DrawableCompat.setTint(it, ContextCompat.getColor(context, color))
        }
    }
}
