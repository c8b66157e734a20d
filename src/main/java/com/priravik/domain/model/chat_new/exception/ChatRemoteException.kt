/*
 * Remote chat failure whose details become the message; the code stays private.
 */
package com.priravik.domain.model.chat_new.exception

open class ChatRemoteException(private val code: Int, details: String?) : Exception(details)
