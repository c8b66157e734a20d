/*
 * Parameterizes a_2 with SuccessMessageResponse, the same base that ResponseStructTypeToken uses.
 */
package com.priravik.priravik.api

import V3.a_2
import com.priravik.priravik.struct.SuccessMessageResponse

class SuccessMessageTypeToken: a_2<SuccessMessageResponse>()
