/*
 * A titled link that Gson reads from "Title" and "Url"; both may be null.
 */
package model

import com.google.gson.annotations.SerializedName

data class AboutLink(
    @SerializedName("Title") val title: String? = null,
    @SerializedName("Url") val url: String? = null
)
