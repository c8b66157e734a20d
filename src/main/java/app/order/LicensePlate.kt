package app.order

/** A car's registration plate as notifications draw it: the number and, when known, its region. */
data class LicensePlate(
    val number: String,
    val region: String? = null,
)
