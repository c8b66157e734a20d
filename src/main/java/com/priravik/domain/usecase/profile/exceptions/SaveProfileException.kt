/*
 * Profile save failure carrying error texts keyed by profile field key.
 */
package com.priravik.domain.usecase.profile.exceptions

import app.model.Profile

class SaveProfileException(
    message: String,
    val errors: Map<Profile.Field.Key, String>
) : Exception(message)
