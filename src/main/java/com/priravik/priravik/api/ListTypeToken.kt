/*
 * Keeps the full List<Country> type, element type included, so Gson can deserialize it.
 */
package com.priravik.priravik.api

import com.google.gson.reflect.TypeToken
import app.model.Country

class ListTypeToken : TypeToken<List<Country>>()
