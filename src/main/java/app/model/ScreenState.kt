package app.model

import android.content.Context

/**
 * States holding a (Context) -> CharSequence resolve their text only once a Context is supplied;
 * PlainText, Hint, Error and IndexedText carry finished text.
 */
sealed class ScreenState {
    class Caption(val text: (Context) -> CharSequence) : ScreenState() {}
    /**
     * Empty, Loading, Idle, Hidden and Closed are classes with no equals, so two instances never
     * compare equal.
     */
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
    class Options2(val options: List<Option>?) : ScreenState() {}
    class Closed : ScreenState() {}
}
