/*
 * Models the text a screen may show as a closed set of variants. Three variants hold functions
 * that produce text from an optional Context, one describes a payment method, and EmptyText means
 * there is nothing to show.
 */
package app.model

import android.content.Context

sealed class ScreenText {
    class LazyText(val text: (Context?) -> CharSequence?) : ScreenText()

    class ResourceText(val text: (Context?) -> CharSequence?) : ScreenText()

    class ContextText(val text: (Context?) -> CharSequence?) : ScreenText()

    class PaymentMethod(val paymentType: String?, val country: Country2?) : ScreenText()

    object EmptyText : ScreenText()

    companion object {
        /** Nothing stops the change: no text to show. */
        val Success: ScreenText get() = EmptyText
    }
}
