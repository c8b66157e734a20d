/*
 * Declares the events reported from the arrears screen: open, close, button action and more.
 */
package app.analytics

interface ArrearsAnalytics {
    fun trackArrearsAction(buttonCode: String?)
    fun trackArrearsOpen(hasDebt: Boolean)
    fun trackArrearsClose()
    fun trackArrearsMore(debtCount: Int)
}
