/*
 * Declares a TypeCapture subclass whose type argument is fixed to ArchivedOrder.
 */
package com.priravik.priravik.api

import app.model.ArchivedOrder

import app.reflect.TypeCapture

class ResponseTypeToken : TypeCapture<ArchivedOrder>()
