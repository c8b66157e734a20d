/*
 * Carries the List<String> type Gson needs to parse a JSON host list.
 */
package com.priravik.priravik.api

import app.reflect.TypeCapture

class HostListTypeToken : TypeCapture<List<String>>()
