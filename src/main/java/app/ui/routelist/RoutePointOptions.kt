package app.ui.routelist

import app.model.DeliveryInfo

/**
 * How the route list shows its points: title length, the departure comment, and whether the
 * comment chips may be changed (departure / destination).
 */
class RoutePointOptions @JvmOverloads constructor(
    private val deliveryInfo: DeliveryInfo? = null,
    private val showFullTitle: Boolean = false,
    private val titleMaxLength: Int = DEFAULT_TITLE_LENGTH,
    private val showDepartureComment: Boolean = true,
    private val commentSettings: CommentSettings? = null
) {
    /** Whether the comment chip of the departure point / of the destinations can be changed. */
    class CommentSettings(private val departureChipEnabled: Boolean?, private val destinationChipEnabled: Boolean?) {
        fun departureChipEnabled(): Boolean? = departureChipEnabled
        fun destinationChipEnabled(): Boolean? = destinationChipEnabled
    }

    fun deliveryInfo(): DeliveryInfo? = deliveryInfo

    fun showFullTitle(): Boolean = showFullTitle

    fun titleMaxLength(): Int = titleMaxLength

    fun showDepartureComment(): Boolean = showDepartureComment

    fun commentSettings(): CommentSettings? = commentSettings

    companion object {
        const val DEFAULT_TITLE_LENGTH = 40
    }
}
