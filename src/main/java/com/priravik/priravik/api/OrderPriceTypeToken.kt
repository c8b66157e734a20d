/*
 * Subclasses Gson's TypeToken so its type is OrderPrice for Gson deserialization.
 */
package com.priravik.priravik.api

import com.google.gson.reflect.TypeToken
import com.priravik.priravik.struct.OrderPrice

class OrderPriceTypeToken : TypeToken<OrderPrice>()
