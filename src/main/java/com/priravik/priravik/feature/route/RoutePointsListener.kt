package com.priravik.priravik.feature.route

/** What the route actions report while the client edits the route; see [RoutePointsHelper.RoutePointActions]. */
typealias RoutePointsListener = RoutePointsHelper.RoutePointActions
