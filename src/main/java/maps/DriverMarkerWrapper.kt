package maps

import android.animation.ValueAnimator
import android.location.Location
import android.view.animation.LinearInterpolator
import app.maps.init.GeoUtils
import com.carto.vectorelements.Marker

/** A driver's marker on the map and the move it is animating, if any. */
class DriverMarkerWrapper(val marker: Marker) {

    /** Where the last animation was heading; null before the first one. */
    var lastLocation: Location? = null
        private set

    private var animator: ValueAnimator? = null

    fun isAnimating(): Boolean = animator?.isRunning == true

    /** Passing false stops a running animation where it is. */
    fun setAnimating(animating: Boolean) {
        if (!animating) {
            animator?.cancel()
            animator = null
        }
    }

    /**
     * Moves and turns the marker from the animation's start to its end. A jump longer than
     * [Animation.maxDistanceMeters] is not animated: the marker is put at the end at once.
     */
    fun startAnimation(animation: Animation) {
        setAnimating(false)
        lastLocation = animation.to
        if (animation.from.distanceTo(animation.to) > animation.maxDistanceMeters) {
            marker.setPos(GeoUtils.toMapPos(animation.to))
            marker.rotation = animation.toBearing
            return
        }
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = animation.durationMillis.toLong()
            interpolator = LinearInterpolator()
            addUpdateListener {
                val f = it.animatedValue as Float
                val lat = animation.from.latitude + (animation.to.latitude - animation.from.latitude) * f
                val lon = animation.from.longitude + (animation.to.longitude - animation.from.longitude) * f
                marker.setPos(GeoUtils.toMapPos(lon, lat))
                marker.rotation = animation.fromBearing + shortestTurn(animation.fromBearing, animation.toBearing) * f
            }
            start()
        }
    }

    private fun shortestTurn(from: Float, to: Float): Float {
        var delta = (to - from) % 360f
        if (delta > 180f) delta -= 360f
        if (delta < -180f) delta += 360f
        return delta
    }

    class Animation(
        val fromBearing: Float,
        val toBearing: Float,
        val from: Location,
        val to: Location,
        val durationMillis: Int,
        val maxDistanceMeters: Int
    )
}
