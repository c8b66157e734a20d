/*
 * A Gson type token for reading and writing RoutePoint.
 */
package com.priravik.priravik.api

import app.model.RoutePoint
import com.google.gson.reflect.TypeToken

class RoutePointTypeToken : TypeToken<RoutePoint>()
