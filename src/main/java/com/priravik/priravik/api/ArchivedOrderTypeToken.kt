/*
 * A Gson type token for reading and writing ArchivedOrder.
 */
package com.priravik.priravik.api

import app.model.ArchivedOrder
import com.google.gson.reflect.TypeToken

class ArchivedOrderTypeToken : TypeToken<ArchivedOrder>()
