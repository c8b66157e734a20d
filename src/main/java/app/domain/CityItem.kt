package app.domain

/** One unpaid trip in the client's debt details. */
data class CityItem(
    val orderId: Long?,
    val amount: Double,
    val text: String?,
    val date: String?
)
