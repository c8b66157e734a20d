/*
 * Keeps the SuccessMessageResponse type as a Gson TypeToken for deserialization.
 */
package com.priravik.priravik.api

import com.google.gson.reflect.TypeToken
import com.priravik.priravik.struct.SuccessMessageResponse

class SuccessMessageTypeToken : TypeToken<SuccessMessageResponse>()
