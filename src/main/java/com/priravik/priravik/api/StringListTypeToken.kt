/*
 * Holds the generic type List<String> so Gson can deserialize JSON arrays into it.
 */
package com.priravik.priravik.api

import com.google.gson.reflect.TypeToken

class StringListTypeToken : TypeToken<List<String>>()
