package theme

/** Theme attributes the feature screens read. */
object ThemeAttrs {
    val colorBackground: Int get() = android.R.attr.colorBackground
    val colorText: Int get() = android.R.attr.textColorPrimary
}
