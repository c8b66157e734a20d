/*
 * Base listener that ignores state changes; subclasses handle location updates.
 */
package app.location

abstract class EmptyLocationCenterListener : LocationCenterListener {
    override fun onStateChanged(
        state: LocationCenterState,
        additionalData: Any?
    ) {

    }
}
