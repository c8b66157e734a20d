package model

import com.google.gson.annotations.SerializedName

/** What the app needs at start: whether an update is required and where it is. */
data class StartupInfo(
    @field:SerializedName("UpdateRequired") val updateRequired: Boolean = false,
    @field:SerializedName("UpdateMessage") val updateMessage: String? = null,
    @field:SerializedName("UpdateUrl") val updateUrl: String? = null
)
