package extensions

import android.content.Context
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.util.TypedValue
import androidx.core.content.ContextCompat

/** Reads the styled attributes in [block], then recycles the array. */
inline fun TypedArray.parse(block: TypedArray.() -> Unit) {
    try {
        block()
    } finally {
        recycle()
    }
}

/** The drawable at [index], resolved through [context] so themed drawables work; null if unset. */
fun TypedArray.getDrawable(context: Context, index: Int): Drawable? {
    val resId = getResourceId(index, 0)
    return if (resId != 0) ContextCompat.getDrawable(context, resId) else if (hasValue(index)) getDrawable(index) else null
}

@Suppress("FunctionName")
fun Context.DpToPx(dp: Int): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics).toInt()
