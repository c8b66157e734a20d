// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config): FirebaseRemoteConfigValue.
package com.google.firebase.remoteconfig

class FirebaseRemoteConfigValue(private val value: String, val source: Int) {
    fun asString(): String = value
    /**
     * This stub gives false for text that is no boolean and 0 for text that is no number; Firebase
     * throws IllegalArgumentException instead.
     */
    fun asBoolean(): Boolean = value.trim().lowercase() in setOf("1", "true", "t", "yes", "y", "on")
    fun asLong(): Long = value.trim().toLongOrNull() ?: value.trim().toDoubleOrNull()?.toLong() ?: 0L
    fun asDouble(): Double = value.trim().toDoubleOrNull() ?: 0.0
    override fun toString(): String = value
}
