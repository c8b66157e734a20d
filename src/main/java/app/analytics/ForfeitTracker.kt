/*
 * Declares the forfeit screen callbacks: shown with its launching intent, back, and a chosen
 * option.
 */
package app.analytics

import android.content.Intent
import com.priravik.priravik.struct.PenaltyInfo

interface ForfeitTracker {
    fun trackForfeitShown(intent: Intent?)

    fun trackForfeitBack()

    fun trackForfeitChoice(item: PenaltyInfo.ForfeitChoice)
}
