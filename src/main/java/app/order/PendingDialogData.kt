package app.order

import android.content.Context
import com.google.gson.annotations.SerializedName

/** A dialog the server wants shown on the trip screen (speed up search, "I'm out", services…). */
data class PendingDialogData(
    @field:SerializedName("Code") val code: String? = null,
    @field:SerializedName("Title") val title: String? = null,
    @field:SerializedName("Text") val text: String? = null,
    @field:SerializedName("AutoStart") val autoStart: Boolean = false,
) {
    /** The kind of dialog; the analytics name for code. */
    val type: String? get() = code

    fun getTitle(context: Context): String? = title?.takeIf { it.isNotBlank() } ?: text
}
