package app.ui.adapters

import app.analytics.BrariTixAnalytics
import app.interactor.SessionRepository
import app.model.Point
import app.model.RoutePoint
import app.model.User

internal val SessionRepository.account: User get() = getAccount()

/** The comment chip was tapped: the meet point editor opens. */
internal fun BrariTixAnalytics.clear() = trackBrariTixOpen()

/** The comment was reset to the hint from the chip's close icon. */
internal fun BrariTixAnalytics.cancel() = trackBrariTixClear()

/** Reports reordered route points as the callbacks' plain points (coordinates and name). */
@JvmName("onRoutePointsChanged")
internal fun RoutePointAdapter.Callbacks.onPointsChanged(points: List<RoutePoint?>) =
    onPointsChanged(points.map { point -> point?.let { Point(it.latitude, it.longitude, it.title()) } })
