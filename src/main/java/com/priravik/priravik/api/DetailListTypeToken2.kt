/*
 * Holds the generic type List<DeliveryTimeEntry> so Gson can deserialize JSON arrays into it.
 */
package com.priravik.priravik.api

import com.google.gson.reflect.TypeToken
import app.model.DeliveryTimeEntry

class DetailListTypeToken2 : TypeToken<List<DeliveryTimeEntry>>()
