package app.model

import com.google.gson.annotations.SerializedName

/**
 * A link of the menu that the server sends with the login: its title, the URL it opens, and
 * whether it opens inside the app ([isInternal]) or in the browser.
 */
data class MenuItem2(
    @SerializedName("Id") val id: Int? = null,
    @SerializedName("Title") val title: String? = null,
    @SerializedName("Url") val url: String? = null,
    @SerializedName("Type") val type: String? = null,
    @SerializedName("IsInternal") val isInternal: Boolean = false,
    @SerializedName("IsActive") val isActive: Boolean = false
) {
    /** The name the web view opens: the link's URL. */
    val name: String? get() = url

    val itemId: Int? get() = id
}
