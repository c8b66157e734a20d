package app.ext

import app.notification.LanguageHandler
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

// Formats with at most two decimals, without grouping and with U+2212 as the minus sign;
// "bn" and "ar" use the ROOT locale symbols
fun Double.formatDecimal(): String = runCatching {
  // "#.##" keeps at most two decimals and drops trailing zeros: 3.0 gives "3", 2.5 gives "2.5".
  val decimalFormat = DecimalFormat("#.##")
  val locale = LanguageHandler.getInstance().currentLocale
  val decimalSymbols = DecimalFormatSymbols(
    when (locale?.language) {
      "bn", "ar" -> Locale.ROOT
      else -> locale
    }
  )
  // Replaces the locale minus sign, so -1.5 gives "−1.5"; any thrown error yields "".
  decimalSymbols.minusSign = '\u2212'
  decimalFormat.decimalFormatSymbols = decimalSymbols
  decimalFormat.isGroupingUsed = false
  decimalFormat.format(this)
}.getOrDefault("")

/**
 * A null bound means no limit on that side; bounds are inclusive, and NaN or infinities fall
 * outside.
 */
fun Float.isFloatInRange(min: Float?, max: Float?): Boolean {
  val minValue = min ?: -Float.MAX_VALUE
  val maxValue = max ?: Float.MAX_VALUE
  return this in minValue..maxValue
}

fun Int.isIntInRange(min : Int?, max: Int?): Boolean {
  val minValue = min ?: Int.MIN_VALUE
  val maxValue = max ?: Int.MAX_VALUE
  return this in minValue..maxValue
}
