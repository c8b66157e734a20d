package com.priravik.priravik.api

import V3.a_2
import app.model.AcquiringResponse

/**
 * Concrete subclass keeps AcquiringResponse as a superclass type argument readable at runtime.
 */
class ResultTypeToken : a_2<AcquiringResponse>()
