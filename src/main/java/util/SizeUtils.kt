package util

import kotlin.math.roundToInt

/** Pixel sizes as whole pixels. */
object SizeUtils {
    /** [size] rounded to the nearest whole pixel (halves away from zero). */
    fun round(size: Float): Int = size.roundToInt()
}
