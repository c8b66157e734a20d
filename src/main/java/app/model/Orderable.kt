package app.model

/** An order being made: an OrderTrackingInfo with the checkout's own parts. */
interface Orderable : OrderTrackingInfo {
    fun needsGooglePayData(): Boolean
    fun setComment2(comment: String?)
    val optionList: List<Option>?
    val name: String?
    val firstPointTitle: String?
}
