/*
 * Sends one sChatSent event per sent chat message, with the uid looked up from the trip id through
 * TripNameLookup.
 */
package app.analytics

import analytics.AnalyticsSink
import app.trip.usecase.TripNameLookup

class ChatAnalytics(
    private val analytics: AnalyticsSink,
    private val getTripUidUseCase: TripNameLookup
) : ChatTracker {

    override fun trackChatSent(tripId: Long) {
        analytics.trackEventParam("sChatSent", "uid", getTripUidUseCase.invoke(tripId))
    }
}
