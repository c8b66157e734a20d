/*
 * Open trip exception whose optional details become the message.
 */
package com.priravik.domain.model.trip.exception

open class DataNotAvailable(private val details: String? = null) : Exception(details)
