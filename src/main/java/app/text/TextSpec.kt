package app.text

import com.google.gson.annotations.SerializedName

/** A text to show with its optional colour (#RRGGBB) and size in sp. */
data class TextSpec(
    @field:SerializedName("Text") val text: String? = null,
    @field:SerializedName("Color") val color: String? = null,
    @field:SerializedName("Size") val size: Int? = null
)
