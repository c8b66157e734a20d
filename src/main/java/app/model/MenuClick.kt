package app.model

import com.google.gson.annotations.SerializedName

/** The socket message body for one menu tap. */
data class MenuClick(
    @SerializedName("menuItem") val menuItem: String? = null,
    @SerializedName("timestamp") val timestamp: Long? = null
)
