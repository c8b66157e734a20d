/*
 * Declares a single callback for a chat message sent within a trip.
 */
package app.analytics

interface ChatTracker {
    fun trackChatSent(tripId: Long)
}
