/*
 * Holds the SuccessMessageResponse type so Gson can deserialize responses into it.
 */
package com.priravik.priravik.api

import com.google.gson.reflect.TypeToken
import com.priravik.priravik.struct.SuccessMessageResponse

class SuccessMessageTypeToken2 : TypeToken<SuccessMessageResponse>()
