package com.priravik.priravik.api

import V3.a_2
import com.priravik.priravik.struct.SendMessageResponse

/**
 * As a subclass, it keeps SendMessageResponse in its superclass signature despite erasure.
 */
class SendMessageResponseTypeToken: a_2<SendMessageResponse>()
