/*
 * Callbacks for meet-point screen analytics; BrariTixTracker implements them and expects
 * logScreenOpen to come first.
 */
package app.analytics

import braritix.BrariTixSource

/** Meet-point selection analytics callbacks */
interface BrariTixCallbacks {
    fun logScreenOpen(source: BrariTixSource?, screen: String, method: String)
    fun logTextInput(text: String)
    fun logReadyOk(screen: String)
    fun logReadySuggested(screen: String)
}
