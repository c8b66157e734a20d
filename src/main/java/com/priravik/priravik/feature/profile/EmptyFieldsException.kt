package com.priravik.priravik.feature.profile

/** Raised when the profile is saved while required fields are still empty. */
class EmptyFieldsException : Exception()
