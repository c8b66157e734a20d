package app.model

import com.google.gson.annotations.SerializedName

/** How the splash shows the partner logo: its picture and the way the splash makes room for it. */
data class LogoStyle(
    @SerializedName("Url") val url: String? = null,
    @SerializedName("Animation") val animation: String? = null,
) {
    enum class Kind { SLIDE_UP, FADE_OUT }

    /** "fade_out" (any case) fades the splash content out; anything else slides it up. */
    fun kind(): Kind = if (animation.equals("fade_out", ignoreCase = true)) Kind.FADE_OUT else Kind.SLIDE_UP
}
