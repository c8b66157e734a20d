package com.priravik.priravik.api

import V3.a_2
import app.model.ArchivedOrder

/**
 * Concrete subclass keeps ArchivedOrder as a superclass type argument readable at runtime.
 */
class SettingsTypeToken : a_2<ArchivedOrder>()
