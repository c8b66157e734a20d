/*
 * Checks an option value against the option's min and max for integer and float types. Options
 * without bounds, blank values and other types always pass.
 */
package app.notification

import app.model.Option
import app.ext.isFloatInRange
import app.ext.isIntInRange

object OptionValidator {
  private fun isValidFloat(_min: String?, _max: String?, value: String): Boolean {
    return try {
      // Bounds that do not parse become null and are passed on as null.
      val min = _min?.toFloatOrNull()
      val max = _max?.toFloatOrNull()
      val v = value.toFloat()
      v.isFloatInRange(min, max)
    } catch (ignore: Throwable) {
      false
    }
  }

  private fun isValidInteger(_min: String?, _max: String?, value: String): Boolean {
    return try {
      val min = _min?.toIntOrNull()
      val max = _max?.toIntOrNull()
      // A value that does not parse, such as "3.5" for integer, throws and returns false.
      val v = value.toInt()
      v.isIntInRange(min, max)
    } catch (ignore: Throwable) {
      false
    }
  }
  fun isValueValid(
    option: Option,
    value: String?
  ): Boolean {
    val isRange = if (!option.hasMinMax()) {
      true
    } else {
      if (value.isNullOrBlank()) {
        true
      } else {
        when (option.type) {
          "integer" -> isValidInteger(option.min, option.max, value)
          "float" -> isValidFloat(option.min, option.max, value)
          else -> true
        }
      }
    }
    return isRange
  }
}
