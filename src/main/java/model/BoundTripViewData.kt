package model

/**
 * A ride bound to a support ticket, as the ticket screen shows it.
 */
data class BoundTripViewData(
    val id: Long,
    val status: CharSequence?,
    val route: String?,
    val date: String?,
    val allowCallToDriver: Boolean?,
    val allowChatToDriver: Boolean?
)
