/*
 * Reports wish-screen and contact-option events, tagging each with a uid resolved from the Intent
 * saved by trackWishOpen. The uid comes from the order use case when the intent's "order" extra is
 * true, and otherwise from the trip lookup by the "ride_id_extra" id. trackWishOpen should run
 * before the other methods, since until then intent is null and the lookup gets a null ride id.
 * The otherPhone field lets cOtherPhone fire at most once per instance.
 */
package app.analytics

import analytics.AnalyticsSink
import analytics.EventParams
import analytics.RideInfoExtractor
import android.content.Intent
import app.model.Option
import app.trip.usecase.GetOrderUidUseCase
import app.trip.usecase.TripNameLookup

class ContactOptionAnalyticsImpl(
    private val analytics: AnalyticsSink,
    private val getOrderUidUseCase: GetOrderUidUseCase,
    private val getTripUidUseCase: TripNameLookup
) : ContactOptionAnalytics {

    /**
     * Stays empty until the first qualifying input; once set, trackOtherPhone never sends again.
     */
    private var otherPhone = ""
    private var intent: Intent? = null

    private fun resolveUid(): String {
        return when {
            intent?.getBooleanExtra("order", false) == true -> {
                getOrderUidUseCase()
            }
            else -> {
                // Null when no intent is stored yet; 0 when the intent lacks the extra.
                val rideId = intent?.getLongExtra("ride_id_extra", 0L)
                getTripUidUseCase(rideId)
            }
        }
    }

    override fun trackOptionChange(option: Option?) {
        // st is 1 only when the option's value has non-whitespace text. A null option gives st=0
        // and id "null".
        val st = option?.getValue()?.isNotBlank() == true
        val params = EventParams.withParams(
            mutableMapOf(),
            KEY_ST to if (st) "1" else "0",
            KEY_ID to option?.id.toString(),
            KEY_UID to resolveUid()
        )
        analytics.trackEventWithParams("cChangeOption", params)
    }

    override fun trackOtherPhone(text: String) {
        // Fires when the text without '+' signs is one character long, e.g. "+7" or "7" but not
        // "+79".
        if (otherPhone.isEmpty() && text.replace("+", "").length == 1) {
            analytics.trackEventParam("cOtherPhone", KEY_UID, resolveUid())
            otherPhone = text
        }
    }

    override fun trackWishOpen(intent: Intent, screen: String) {
        // Stored first so resolveUid below and all later calls read this intent.
        this.intent = intent
        analytics.trackEventWithParams(
            "bWish",
            mapOf(
                "screen" to (RideInfoExtractor.substringAfterLastDot(screen) ?: ""),
                "uid" to resolveUid()
            )
        )
    }

    override fun trackWishClose() {
        analytics.trackEventParam("sWishClose", KEY_UID, resolveUid())
    }

    override fun trackWishClick() {
        analytics.trackEventParam("cWish", KEY_UID, resolveUid())
    }

    override fun trackContactSelect() {
        analytics.trackEventParam("bSelectContact", KEY_UID, resolveUid())
    }

    private companion object {
        const val KEY_ST = "st"
        const val KEY_ID = "id"
        const val KEY_UID = "uid"
    }

}
