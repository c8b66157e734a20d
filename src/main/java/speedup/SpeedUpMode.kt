package speedup

/**
 * How a search is sped up: the price may rise up to a limit ("not more than"), or the user sets
 * the new price. code is the option type the server and analytics get.
 */
sealed class SpeedUpMode(val code: String) {
    object NotMore : SpeedUpMode("NotMore")
    object Manual : SpeedUpMode("Manual")
}
