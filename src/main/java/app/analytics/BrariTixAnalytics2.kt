/*
 * Sends meet-point screen analytics and attaches a uid to each event. logScreenOpen stores the
 * source that every later call relies on, so it has to run first. Until it runs, or when the
 * source is null, the uid is an empty string. resolveUid runs for each event, so the uid reflects
 * the order or trip state at the moment that event is sent.
 */
package app.analytics

import analytics.AnalyticsSink
import app.trip.usecase.GetOrderUidUseCase
import app.trip.usecase.TripNameLookup
import braritix.BrariTixSource

/** Meet-point analytics; the uid comes from the order or the trip of the current source. */
class BrariTixTracker(
    private val analytics: AnalyticsSink,
    private val getOrderUidUseCase: GetOrderUidUseCase,
    private val getTripUidUseCase: TripNameLookup,
) : BrariTixCallbacks {

    /**
     * Set only by logScreenOpen. It decides whether the uid comes from the order lookup or from
     * the trip lookup by tripId.
     */
    private var brariTixSource: BrariTixSource? = null
    private var text: String = ""

    private fun resolveUid(): String {
        return when (val source = brariTixSource) {
            is BrariTixSource.Order -> getOrderUidUseCase()
            is BrariTixSource.Trip -> getTripUidUseCase(source.tripId)
            else -> ""
        }
    }

    override fun logScreenOpen(source: BrariTixSource?, screen: String, method: String) {
        brariTixSource = source
        val params = mapOf(
            "screen" to screen,
            "method" to method,
            "uid" to resolveUid(),
        )
        analytics.trackEventWithParams("pBrariTixScreenOpen", params)
    }

    override fun logReadySuggested(screen: String) {
        val params = mapOf(
            "type" to "suggested",
            "screen" to screen,
            "uid" to resolveUid(),
        )
        analytics.trackEventWithParams("sReadyBrariTix", params)
    }

    override fun logReadyOk(screen: String) {
        val params = mapOf(
            "type" to "ok",
            "screen" to screen,
            "uid" to resolveUid(),
        )
        analytics.trackEventWithParams("sReadyBrariTix", params)
    }

    /**
     * Logs cPointMain only when the first character is typed into an empty field. For example, ""
     * to "a" logs, "a" to "ab" does not, and clearing then typing again logs once more. Pasting
     * "abc" into an empty field does not log.
     */
    override fun logTextInput(text: String) {
        if (this.text.isEmpty() && text.length == 1) {
            val params = mapOf(
                "screen" to "BrariTixScreen",
                "uid" to resolveUid(),
            )
            analytics.trackEventWithParams("cPointMain", params)
        }
        this.text = text
    }
}
