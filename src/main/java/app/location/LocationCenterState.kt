/*
 * Whether the location center is running; it has two states.
 */
package app.location

enum class LocationCenterState {
    STOPPED,
    STARTED
}
