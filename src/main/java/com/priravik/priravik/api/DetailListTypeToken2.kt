package com.priravik.priravik.api

import V3.a_2
import app.model.DeliveryTimeEntry

/**
 * The subclass records List<DeliveryTimeEntry> in its generic superclass, where it stays readable
 * at runtime.
 */
class DetailListTypeToken2 : a_2<List<DeliveryTimeEntry>>()
