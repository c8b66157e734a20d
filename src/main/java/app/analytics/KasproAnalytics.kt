/*
 * Contract for Kaspro menu, promotion, send, top-up and registration analytics, one call per user
 * action.
 */
package app.analytics

interface KasproAnalytics {
    fun trackMenuActionZero()
    fun trackMenuActionOne()
    fun trackMenuActionTwo()
    fun trackMenuActionThree()
    fun trackPromotionMenu(promotion: String?, isActive: Boolean)
    fun trackSend()
    fun trackTopUpType(type: String?)
    fun trackSendStatus(success: Boolean)
    fun trackRegistration()
}
