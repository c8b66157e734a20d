package app.model

/**
 * What the button of the cancel-reasons header does; [code] is the server's button code.
 */
enum class ServiceType(val code: String) {
    IncreasePrice("IncreasePrice"),
    AddDestinationPoint("AddDestinationPoint"),
    WaitMore("WaitMore")
}
