package com.priravik.priravik.api

import V3.a_2
import com.priravik.priravik.struct.SuccessMessageResponse

/**
 * Concrete subclass keeps SuccessMessageResponse as a superclass type argument readable at
 * runtime.
 */
class SuccessMessageTypeToken : a_2<SuccessMessageResponse>()
