package com.priravik.priravik.api

import V3.a_2
import com.priravik.priravik.struct.OrderPrice

/**
 * As a subclass, it keeps OrderPrice in its superclass signature despite erasure.
 */
class OrderPriceTypeToken: a_2<OrderPrice>()
