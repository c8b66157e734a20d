/*
 * Declares a TypeCapture subclass whose type argument is fixed to SuccessMessageResponse.
 */
package com.priravik.priravik.api

import com.priravik.priravik.struct.SuccessMessageResponse

import app.reflect.TypeCapture

class SuccessMessageResponseTypeToken : TypeCapture<SuccessMessageResponse>()
