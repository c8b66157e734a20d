/*
 * Subclassing TypeToken exposes ResponseStruct's type to Gson through its type property.
 */
package com.priravik.priravik.api

import com.google.gson.reflect.TypeToken
import com.priravik.priravik.struct.ResponseStruct

class ResponseStructTypeToken : TypeToken<ResponseStruct>()
