package com.priravik.priravik.ui.widgets

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.carto.core.MapBounds
import com.carto.core.MapPos
import com.carto.core.ScreenBounds
import com.carto.core.ScreenPos
import com.carto.ui.MapView
import kotlinx.coroutines.delay

/**
 * The app's map view: the CARTO map with one-finger panning, a lock that ignores gestures, and
 * the interaction state (user gesture or idle) the screens follow.
 */
class TripMapView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : MapView(context, attrs) {

    enum class InteractionState { Idle, UserGesture }

    private val _interactionState = MutableLiveData(InteractionState.Idle)
    val interactionState: LiveData<InteractionState>
        get() = _interactionState

    /** While locked, touches do not move the map. */
    var isLocked: Boolean = false

    private var interacting = false
    private var lastTouch: ScreenPos? = null

    fun isUserInteracting(): Boolean = interacting

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (isLocked) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                interacting = true
                lastTouch = ScreenPos(event.x, event.y)
                _interactionState.value = InteractionState.UserGesture
            }
            MotionEvent.ACTION_MOVE -> {
                val previous = lastTouch
                val current = ScreenPos(event.x, event.y)
                if (previous != null) {
                    val from = screenToMap(previous)
                    val to = screenToMap(current)
                    setFocusPos(MapPos(focusPos.x - (to.x - from.x), focusPos.y - (to.y - from.y)), 0f)
                }
                lastTouch = current
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                interacting = false
                lastTouch = null
                if (event.actionMasked == MotionEvent.ACTION_UP && event.eventTime - event.downTime < TAP_TIMEOUT_MS) {
                    click(ScreenPos(event.x, event.y))
                }
                _interactionState.value = InteractionState.Idle
            }
        }
        return true
    }

    /** Fits the bounds into the screen bounds; without bounds the camera stays. */
    override fun moveToFitBounds(mapBounds: MapBounds?, screenBounds: ScreenBounds?, integerZoom: Boolean, durationSeconds: Float) {
        if (mapBounds == null || screenBounds == null) return
        super.moveToFitBounds(mapBounds, screenBounds, integerZoom, durationSeconds)
    }

    /**
     * Waits until the user's gesture ends and returns where the camera settled; null when the
     * camera had no position ([currentCenter] null) to start from.
     */
    suspend fun awaitStablePosition(currentCenter: MapPos?): MapPos? {
        currentCenter ?: return null
        while (interacting) {
            delay(STABLE_POLL_MS)
        }
        return focusPos
    }

    companion object {
        private const val TAP_TIMEOUT_MS = 200L
        private const val STABLE_POLL_MS = 50L

        /** A new map view, or null when the map cannot be created on this device. */
        fun create(context: Context): TripMapView? = runCatching { TripMapView(context) }.getOrNull()
    }
}
