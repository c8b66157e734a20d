package model

import com.google.gson.annotations.SerializedName

/** A news entry of the service. */
data class NewsItem(
    @field:SerializedName("Id") val id: Long = 0,
    @field:SerializedName("Title") val title: String? = null,
    @field:SerializedName("Text") val text: String? = null,
    @field:SerializedName("Date") val date: Long? = null,
    @field:SerializedName("Url") val url: String? = null
)
