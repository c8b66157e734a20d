/*
 * Contract for reading the current User and replacing it; set also accepts null.
 */
package com.priravik.data.repository.user.api

import app.model.User

interface UserRepository {
    fun get() : User
    fun set(value: User?)
}
