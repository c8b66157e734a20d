/*
 * Declares wish-screen events: option changes, typing another phone, contact selection, opening,
 * closing and clicks.
 */
package app.analytics

import android.content.Intent
import app.model.Option

interface ContactOptionAnalytics {
    fun trackOptionChange(option: Option?)
    fun trackOtherPhone(text: String)
    fun trackWishOpen(intent: Intent, screen: String)
    fun trackWishClose()
    fun trackWishClick()
    fun trackContactSelect()
}
