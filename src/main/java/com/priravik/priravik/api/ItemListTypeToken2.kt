package com.priravik.priravik.api

import V3.a_2
import app.model.DriverPosition

/**
 * The subclass records List<DriverPosition> in its generic superclass, where it stays readable at
 * runtime.
 */
class ItemListTypeToken2 : a_2<List<DriverPosition>>()
