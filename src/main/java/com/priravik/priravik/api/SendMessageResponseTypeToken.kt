/*
 * Subclasses Gson's TypeToken so its type is SendMessageResponse for Gson deserialization.
 */
package com.priravik.priravik.api

import com.google.gson.reflect.TypeToken
import com.priravik.priravik.struct.SendMessageResponse

class SendMessageResponseTypeToken : TypeToken<SendMessageResponse>()
