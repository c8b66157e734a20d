package com.priravik.priravik.feature.route

/** The route editor sheet, as screens that update its points see it. */
typealias RouteEditor = RouteEditDialog
