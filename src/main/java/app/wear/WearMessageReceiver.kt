package app.wear

import com.priravik.feature.wear.models.WearAction
import com.priravik.feature.wear.models.WearTrip

/** Receives the actions the watch sends; null when a message could not be read. */
fun interface WearMessageReceiver {
    fun onAction(action: WearAction<WearTrip>?)
}
