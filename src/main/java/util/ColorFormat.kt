package util

import java.util.Locale

/** The colour as "#AARRGGBB", the form Color.parseColor reads back. */
fun Int.toHexColor(): String = String.format(Locale.ROOT, "#%08X", this)
