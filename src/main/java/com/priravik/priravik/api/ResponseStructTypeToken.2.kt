/*
 * Supplies the type that processResponseCaptchaStruct hands Gson when decoding a ResponseStruct.
 */
package com.priravik.priravik.api

import V3.a_2
import com.priravik.priravik.struct.ResponseStruct

class ResponseStructTypeToken: a_2<ResponseStruct>()
