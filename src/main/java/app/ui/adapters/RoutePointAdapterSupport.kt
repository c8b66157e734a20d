package app.ui.adapters

import app.interactor.SessionRepository
import app.model.Point
import app.model.RoutePoint
import app.model.User

internal val SessionRepository.account: User get() = getAccount()

/** Reports reordered route points as the callbacks' plain points (coordinates and name). */
@JvmName("onRoutePointsChanged")
internal fun RoutePointAdapter.Callbacks.onPointsChanged(points: List<RoutePoint?>) =
    onPointsChanged(points.map { point -> point?.let { Point(it.latitude, it.longitude, it.title()) } })
