package app.model

import com.google.gson.annotations.SerializedName

/** A tap on a main-menu item, kept until the server has it (resent on every socket reconnect). */
data class MenuItem(
    @SerializedName("menuItem") val type: String? = null,
    @SerializedName("timestamp") val timestamp: Long? = null,
    @Transient val cityId: Int? = null
)
