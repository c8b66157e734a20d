/*
 * Hook that edits a request builder, such as adding a header, before building.
 */
package com.priravik.priravik.api

import okhttp3.Request

interface RequestDecorator {
    fun decorate(builder: Request.Builder)
}
