package model

import com.google.gson.annotations.SerializedName

/** A notification kept for the client on the server. */
data class NotificationItem(
    @field:SerializedName("Id") val id: Long = 0,
    @field:SerializedName("Title") val title: String? = null,
    @field:SerializedName("Text") val text: String? = null,
    @field:SerializedName("Date") val date: Long? = null,
    @field:SerializedName("IsRead") val isRead: Boolean = false
)
