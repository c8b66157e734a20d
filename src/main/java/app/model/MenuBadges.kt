package app.model

import com.google.gson.annotations.SerializedName

/** The menu counters the server pushes over the websocket ("menu_state"). */
data class MenuBadges(
    @field:SerializedName("Count") val count: Int? = null,
    @field:SerializedName("Badges") private val items: List<Badge>? = null
) {
    val badges: List<Badge> get() = items.orEmpty()

    /** The count of the first badge of that type, or null when there is none. */
    fun getBadge(type: String): Int? = badges.firstOrNull { it.type == type }?.count

    data class Badge(
        @field:SerializedName("Type") val type: String = "",
        @field:SerializedName("Count") val count: Int? = null,
        @field:SerializedName("LinkId") val linkId: Int? = null
    )
}
