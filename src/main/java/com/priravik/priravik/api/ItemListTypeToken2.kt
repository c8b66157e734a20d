/*
 * Holds the generic type List<DriverPosition> so Gson can deserialize JSON arrays into it.
 */
package com.priravik.priravik.api

import com.google.gson.reflect.TypeToken
import app.model.DriverPosition

class ItemListTypeToken2 : TypeToken<List<DriverPosition>>()
