/*
 * Declares the confirmation-choice analytics calls; only the skip call takes an argument, a
 * nullable IdentityRequirements.
 */
package app.analytics

import com.priravik.priravik.struct.IdentityRequirements

interface ConfirmAnalytics {
    fun logConfirmChoose()
    fun logConfirmChooseClose()
    fun logConfirmChooseSkip(requirements: IdentityRequirements?)
    fun logConfirmProfileSuccess()
    fun logConfirmChooseCard()
}
