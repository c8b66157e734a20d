package com.priravik.priravik.api

import V3.a_2

/**
 * The subclass records List<String> in its generic superclass, where it stays readable at runtime.
 */
class StringListTypeToken : a_2<List<String>>()
