package com.priravik.priravik.api

import V3.a_2
import com.priravik.priravik.struct.SuccessMessageResponse

/**
 * The subclass records SuccessMessageResponse in its generic superclass, where it stays readable
 * at runtime.
 */
class SuccessMessageTypeToken2 : a_2<SuccessMessageResponse>()
