/*
 * Subclassing TypeToken gives Gson SuccessMessageResponse's type through its type property.
 */
package com.priravik.priravik.api

import com.google.gson.reflect.TypeToken
import com.priravik.priravik.struct.SuccessMessageResponse

class SuccessMessageTypeToken : TypeToken<SuccessMessageResponse>()
