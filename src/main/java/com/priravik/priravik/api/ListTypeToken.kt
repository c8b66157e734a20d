package com.priravik.priravik.api

import V3.a_2
import models.Country

/**
 * Keeps the full List<Country> type, element type included, readable at runtime.
 */
class ListTypeToken : a_2<List<Country>>()
