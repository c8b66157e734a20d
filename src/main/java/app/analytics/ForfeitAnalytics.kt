/*
 * Reports the cancellation-forfeit screen. When it is shown, the PenaltyInfo extra is read from
 * the intent, its penalty id is stored and wOrderCancelForfeit is sent. The back and choice events
 * reuse that stored id to look up the uid, so trackForfeitShown must run first; before it, or with
 * no intent or extra, the id is null.
 */
package app.analytics

import analytics.AnalyticsSink
import android.content.Intent
import app.trip.usecase.TripNameLookup
import app.util.PairFactory
import com.priravik.priravik.struct.PenaltyInfo

class ForfeitAnalytics(
    private val analytics: AnalyticsSink,
    private val getTripUidUseCase: TripNameLookup
) : ForfeitTracker {

    /**
     * Holds the last id read by trackForfeitShown, for the back and choice events.
     */
    private var penaltyId: Long? = null

    override fun trackForfeitShown(intent: Intent?) {
        penaltyId = intent?.getParcelableExtra<PenaltyInfo>("extraPenaltyInfo")?.penaltyId
        analytics.trackEventParam("wOrderCancelForfeit", "uid", getTripUidUseCase.invoke(penaltyId))
    }

    override fun trackForfeitBack() {
        analytics.trackEventWithParams(
            "bOrderCancelForfeit",
            mapOf(
                PairFactory.create("type", "back"),
                PairFactory.create("uid", getTripUidUseCase.invoke(penaltyId))
            )
        )
    }

    override fun trackForfeitChoice(item: PenaltyInfo.ForfeitChoice) {
        // All outcomes share the bOrderCancelForfeit name and differ only in type: back, cancel,
        // or return for any non-cancel choice.
        if (item.isCancel) {
            analytics.trackEventWithParams(
                "bOrderCancelForfeit",
                mapOf(
                    PairFactory.create("type", "cancel"),
                    PairFactory.create("uid", getTripUidUseCase.invoke(penaltyId))
                )
            )
        } else {
            analytics.trackEventWithParams(
                "bOrderCancelForfeit",
                mapOf(
                    PairFactory.create("type", "return"),
                    PairFactory.create("uid", getTripUidUseCase.invoke(penaltyId))
                )
            )
        }
    }
}
