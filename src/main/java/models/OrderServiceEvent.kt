package models

import android.content.Context

/** One-off things the service order screen shows in a dialog or a snackbar. */
sealed class OrderServiceEvent {
    /** An error line; the text is resolved with the screen's context. */
    class Message(val text: (Context) -> CharSequence?) : OrderServiceEvent()

    /** A warning that asks the user to look at the order before going on. */
    class PlainText(val text: CharSequence?) : OrderServiceEvent()

    /** The order is being created: the user may still decide not to. */
    class Loading : OrderServiceEvent()

    /** A choice to make (for example, another address); the text is resolved with the context. */
    class Notice(val text: (Context) -> CharSequence?) : OrderServiceEvent()
}
