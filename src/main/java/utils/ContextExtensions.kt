package utils

import android.content.Context
import android.util.TypedValue
import kotlin.math.roundToInt

fun Context.dpToPx(dp: Int): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics).roundToInt()

@JvmName("dpToPxOf")
fun dpToPx(context: Context, dp: Int): Int = context.dpToPx(dp)

/** The colour a theme attribute gives (black when the theme does not set it). */
fun Context.getColorFromAttr(attr: Int): Int = Env.resolveAttrColor(this, attr, 0xFF000000.toInt())

fun Context.getAttrColor(attr: Int): Int = getColorFromAttr(attr)
