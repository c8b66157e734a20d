/*
 * Lists the states and one-off events that screens observe; each subclass carries only the data it
 * needs. Text given as a (Context) -> CharSequence lambda is built once a Context is at hand,
 * while CharSequence fields arrive ready-made. The subclasses are plain classes, not data classes,
 * so two instances are equal only when they are the same object.
 */
package app.model

import android.content.Context

sealed class ScreenState {
    /**
     * The lambda is called with the caller's Context, so resource lookups happen when the text is
     * displayed.
     */
    class Caption(val text: (Context) -> CharSequence) : ScreenState() {}
    class Empty : ScreenState() {}
    class Description(val text: (Context) -> CharSequence) : ScreenState() {}
    class Message(val text: (Context) -> CharSequence) : ScreenState() {}
    class Loading : ScreenState() {}
    class PlainText(val text: CharSequence?) : ScreenState() {}
    class Notice(val text: (Context) -> CharSequence) : ScreenState() {}
    class Banner(val text: (Context) -> CharSequence) : ScreenState() {}
    class Label(val text: (Context) -> CharSequence) : ScreenState() {}
    class CountrySelection(val type: String?, val currentCountry: Country2?) : ScreenState() {}
    class Idle : ScreenState() {}
    class IndexSelection(val index: Int?) : ScreenState() {}
    class Hint(val hint: CharSequence?) : ScreenState() {}
    class Position(val index: Int?) : ScreenState() {}
    class Error(val text: CharSequence?) : ScreenState() {}
    class IndexedText(val text: CharSequence?, val index: Int?) : ScreenState() {}
    class Hidden : ScreenState() {}
    /**
     * A null list is allowed and is distinct from an empty one.
     */
    class Options2(val options: List<Option>?) : ScreenState() {}
    class Closed : ScreenState() {}

    // The order panel's events (OrderPanelFragment.onUiEvent).
    class Attention(val message: String?) : ScreenState()
    /**
     * The method and the nested amount and currency are all nullable strings, so the receiver must
     * handle missing values.
     */
    class PaymentRequest(val method: String?, val params: Params?) : ScreenState() {
        class Params(val amount: String?, val currency: String?)
    }
    class ChooseAddress(val text: (Context) -> CharSequence) : ScreenState()
    class Processing : ScreenState()
    class Refreshed : ScreenState()
    class Updated : ScreenState()
    class MeetingPoint(val index: Int?) : ScreenState()
    class DebtAccumulated : ScreenState()
    class Info(val text: (Context) -> CharSequence) : ScreenState()
    class AdditionalInfo(val text: CharSequence?) : ScreenState()
    class ExtraOptions(val options: List<Option>?) : ScreenState()
    class Text(val text: CharSequence?) : ScreenState()
    class Warning(val text: (Context) -> CharSequence) : ScreenState()
    class ConfirmCreateOrder : ScreenState()
    class MeetingPointPrompt(val index: Int?, val text: CharSequence?) : ScreenState()

    // What the service order screen is asked to open or show.
    class DatePicker : ScreenState()
    class Tariffs(val category: TariffCategory?) : ScreenState()
    class Login : ScreenState()
    class Agreement : ScreenState()
    class JointTrips : ScreenState()
    class PaymentMethods : ScreenState()
    class Identity(val requirements: com.priravik.priravik.struct.IdentityRequirements?) : ScreenState()
    class Close : ScreenState()
    class ContactPicker : ScreenState()
    /**
     * Unlike the other index-carrying states, this route point index is a non-null Int.
     */
    class RoutePointPicker(val index: Int) : ScreenState()
}
